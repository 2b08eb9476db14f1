/*
 * Streams a multipart/form-data POST body straight into an HttpURLConnection. The constructor
 * opens the connection and its output stream. Each addFormField or addFilePart call then writes
 * one boundary-delimited part at once, in call order. finish writes the closing boundary, checks
 * the status and collects the reply as text lines, so every part must be added before it, and it
 * is called once.
 */
package app.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST (the file upload of WebServiceClient): form fields and files are written as they are
 * added, finish() sends the request and returns the reply lines.
 */
public class MultipartUploader {

    private static final String CRLF = "\r\n";

    /**
     * The millisecond clock makes the boundary differ between uploads; it must not occur inside
     * any part's content, since the receiver splits the body at each "--" plus boundary.
     */
    private final String boundary = "----BradatorBoundary" + System.currentTimeMillis();
    private final HttpURLConnection conn;
    private final OutputStream out;

    public MultipartUploader(URL url) throws IOException {
        if (url == null) throw new IOException("No upload URL");
        conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(100000);
        conn.setConnectTimeout(100000);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        // Zero asks for the default chunk size, so the body is sent as it is written, with no
        // Content-Length, instead of being held in memory whole.
        conn.setChunkedStreamingMode(0);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects to the server, so an unreachable host already fails
        // here, within the 100 second connect timeout.
        out = conn.getOutputStream();
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        write("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
        write((value == null ? "" : value) + CRLF);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        // Guessed from the file extension only; an unknown extension gives null and falls back to
        // application/octet-stream below.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + CRLF);
        write("Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF);
        write("Content-Transfer-Encoding: binary" + CRLF + CRLF);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // Separates the raw file bytes from the next boundary line.
        write(CRLF);
    }

    /** Ends the form, sends it and returns the lines of the reply; an HTTP error status is an IOException. */
    public List<String> finish() throws IOException {
        // The boundary followed by two dashes ends the form; closing the stream then completes the
        // chunked body so the server can reply.
        write("--" + boundary + "--" + CRLF);
        out.close();
        List<String> lines = new ArrayList<>();
        try {
            int status = conn.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, raises an
            // IOException and the reply body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } finally {
            // Runs whether the status check threw or the reply was read, releasing the connection
            // after the upload.
            conn.disconnect();
        }
        return lines;
    }
}
