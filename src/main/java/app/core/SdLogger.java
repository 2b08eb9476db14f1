/*
 * Writes error text to a timestamped file in the public Downloads folder, falling back to the
 * application's data directory when Downloads is not writable. Every log session first deletes all
 * earlier files with the bradatorErrorLog_ prefix. writeLog starts a fresh session for each call
 * and closes it afterwards, so a write leaves just its own log file in that folder.
 */
package app.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import bradator.android.BradatorApplication;

public class SdLogger {

/*
Logs strings to a text file in the downloads folder, or in the
application's fallback folder when downloads is not writable.
 */

    public static PrintWriter pw;

    public static void deleteOldLogs(File dir) {
        for (File file : dir.listFiles()) {
            String filename = file.getName();
            if (filename.startsWith("bradatorErrorLog_") && file.isFile()) {
                file.delete();
            }
        }
    }

    public static void cleanupLogs() {
        File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (!dir.canWrite()) {
            dir = BradatorApplication.getDataDirectory();
        }
        if (dir == null) {
            return;
        }

        if (dir.canWrite()) {
            deleteOldLogs(dir);
        }
    }

    public static void startLogSession() {
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            if (!dir.canWrite()) {
                dir = BradatorApplication.getDataDirectory();
            }
            if (dir == null) {
                return;
            }

            if(dir.canWrite())
            {
                deleteOldLogs(dir);

                Calendar calendar = Calendar.getInstance();
                long day = calendar.get(Calendar.DAY_OF_YEAR);
                long hour = calendar.get(Calendar.HOUR_OF_DAY);
                long min = calendar.get(Calendar.MINUTE);
                // Minute is appended to hour without a separator; for example day 45 at 9:05 gives
                // 45-95.
                String time = day + "-" + hour + min;

                File logFile = new File(dir, "bradatorErrorLog_" + time + ".txt");

                FileWriter writer = new FileWriter(logFile);
                pw = new PrintWriter(writer);

                pw.append("\n\n----- Initiating LogToSD Session -----\n");
                pw.append("----- Start Time: " + time + " -----\n\n");
            }
        }

        catch(IOException e)
        {
            Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        }
    }

    public static void endLogSession()
    {
        if(pw!=null)
        {
            pw.close();
        }
    }

    public static void writeLog(String str)
    {
        // Any open session is closed first because startLogSession replaces pw and deletes older
        // log files.
        if(pw!=null)
        {
            pw.close();
        }

        startLogSession();

        if(pw==null)
            return;

        pw.write(str);

        pw.flush();
        pw.close();
        // Clearing pw marks that no session is open, so the next writeLog and endLogSession skip
        // closing it.
        pw = null;
    }
}
