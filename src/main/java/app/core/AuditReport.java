/*
 * Builds a PDF report of one inspection with iText and writes it to a file path. createPdf sets up
 * the document and page events, creates the fonts, then adds the title, inspection data, optional
 * first section, summary, signature, sections, second signature placement and disclaimer in a
 * fixed order. The add methods share the font fields and the log, so createFonts must run before
 * any of them. Photos scaled for the report are collected in resizedImages and deleted once the
 * document is finished, whether or not writing succeeded.
 */
package app.core;

import android.util.Pair;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.eldanex.AppSettings;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.BradatorApplication;
import bradator.android.R;

/**
 * The PDF report of one inspection, written with iText: cover or title block, the inspection's
 * data, a summary of the sections, each section with its questions, answers, comments and photos,
 * the score, the signature and the disclaimer and confidentiality texts, as the report settings
 * ask. Header, footer and watermark come from ReportPageEvents; the watermark is drawn when the
 * user has no power status. The sections and their questions must be loaded before createPdf.
 */
public class AuditReport {

    // The footer drops this far below its place when the watermark notice is drawn.
    public static final int WATERMARK = 10;
    // The question types that count as open while unanswered (as DbManager.getEldanexScore counts).
    public static final List<String> COUNTED_TYPES = Arrays.asList("1", "2", "3", "4", "5", "8", "9", "10", "11");

    public BradatorApplication app;
    public Eldanex2 inspection;
    public AppSettings settings;
    public String pdfPath;
    /**
     * False turns on the watermark: createPdf passes WATERMARK to the page events and enlarges the
     * bottom margin.
     */
    public boolean powerUser;
    /**
     * Collects one line per problem (missing images, font fallback, write failure), so a caller
     * can show why createPdf returned false.
     */
    public StringBuilder log = new StringBuilder();
    public Font titleFont, subtitleFont, headFont, boldFont, textFont, smallFont;
    /**
     * Every scaled copy made by loadPhoto is recorded here, and createPdf's finally block deletes
     * them all after writing.
     */
    public ArrayList<String> resizedImages = new ArrayList<>();

    public AuditReport(BradatorApplication app, Eldanex2 inspection, AppSettings settings, String pdfPath, boolean powerUser) {
        this.app = app;
        this.inspection = inspection;
        this.settings = settings;
        this.pdfPath = pdfPath;
        this.powerUser = powerUser;
    }

    public String getLog() {
        return log.toString();
    }

    public void log(String text) {
        log.append(text).append('\n');
    }

    /**
     * Writes the report to pdfPath. Returns false, with the reason in getLog, when it could not
     * be written. Missing images are left out and logged.
     */
    public boolean createPdf() {
        // Without a path there is nothing to open a FileOutputStream on, so the report fails
        // before any document is built.
        if (pdfPath == null || pdfPath.isEmpty()) {
            log("AuditReport: no writable folder for the report");
            return false;
        }
        int watermark = powerUser ? 0 : WATERMARK;
        // The bottom margin grows by twice the watermark height to leave room for the notice and
        // the lowered footer. For example, without power status it is 54 + 2 × 10 = 74 points
        // instead of 54.
        Document document = new Document(getPageSize(), 36, 36, 54, 54 + 2 * watermark);
        boolean result = false;
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
            writer.setPageEvent(new ReportPageEvents(app, inspection, getPrintedBy(), watermark));
            // Fonts must exist before any add method builds a Phrase, since those methods read the
            // font fields.
            createFonts();
            document.open();

            addTitle(document);
            if (settings.isShowFrontCover()) {
                document.newPage();
            }
            addInspectionData(document);

            ArrayList<EldanexFilter> sections = inspection.getRoutes() != null
                    ? inspection.getRoutes() : new ArrayList<EldanexFilter>();
            int first = 0;
            // When the first section is printed here, first becomes 1, so the summary and the
            // section loop below both skip index 0 and it is not printed twice.
            if (settings.isFirstSection() && !sections.isEmpty()) {
                // The first section belongs to the inspection's data, before the summary.
                addSection(document, sections.get(0), 0, false);
                first = 1;
            }
            if (settings.isSummary()) {
                // The summary receives the same range the loop prints, so its rows match the
                // printed sections.
                addSummary(document, sections.subList(first, sections.size()));
            }
            // The signature goes either before all sections or after them; exactly one of the two
            // calls runs.
            if (!settings.isSignatureAtEnd()) {
                addSignature(document);
            }
            for (int i = first; i < sections.size(); i++) {
                addSection(document, sections.get(i), i, settings.isPageBreak());
            }
            if (settings.isSignatureAtEnd()) {
                addSignature(document);
            }
            if (settings.isShowDisclaimer()) {
                addText(document, settings.getDisclaimerText());
            }
            document.close();
            result = true;
        } catch (Exception e) {
            log("AuditReport: " + e);
            // Closing the document on failure also releases the output stream, so the file is not
            // left open after an exception.
            try {
                document.close();
            } catch (Exception ignored) {
                // nothing more to write
            }
        } finally {
            // The finally block runs on success and failure alike, so scaled photos never outlive
            // the report.
            StorageUtil.deleteReportAssets(app, resizedImages);
        }
        return result;
    }

    public Rectangle getPageSize() {
        try {
            // An unknown or null paper size name makes getRectangle throw, and the report then
            // falls back to US Letter.
            return PageSize.getRectangle(settings.getPaperSize());
        } catch (Exception e) {
            return PageSize.LETTER;
        }
    }

    public String getPrintedBy() {
        // A blank full name falls back to the device name, and a missing one to an empty string,
        // so the result is never null.
        String name = settings.getFullName();
        if (name == null || name.trim().isEmpty()) {
            name = settings.getDeviceName();
        }
        return name == null ? "" : name;
    }

    /**
     * The report font is the one the page events use (raw/freesans), so any language prints; if
     * it can't be read, Helvetica.
     */
    public void createFonts() throws Exception {
        BaseFont baseFont;
        try {
            // The TrueType bytes are read fully into memory because BaseFont.createFont here takes
            // the font as a byte array rather than a file path.
            InputStream is = app.getResources().openRawResource(R.raw.freesans);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StorageUtil.copyStream(is, bytes);
            is.close();
            // IDENTITY_H with embedding lets any Unicode text the font covers print; the Helvetica
            // fallback uses WinAnsi and is not embedded.
            baseFont = BaseFont.createFont("freesans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, false, bytes.toByteArray(), null);
        } catch (Exception e) {
            log("AuditReport: report font not loaded, " + e);
            baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        }
        titleFont = new Font(baseFont, 22, Font.BOLD);
        subtitleFont = new Font(baseFont, 15);
        headFont = new Font(baseFont, 13, Font.BOLD);
        boldFont = new Font(baseFont, 10, Font.BOLD);
        textFont = new Font(baseFont, 10);
        smallFont = new Font(baseFont, 9);
    }

    /**
     * Logo, report title and subtitle, the inspection's name and code. With the front cover they
     * fill the first page, centred lower down.
     */
    public void addTitle(Document document) throws Exception {
        boolean cover = settings.isShowFrontCover();
        // The logo box is 200 × 150 points on a cover and 120 × 60 otherwise; loadImage returns
        // null for a missing logo, which is then skipped.
        Image logo = loadImage(settings.getReportLogo(), cover ? 200 : 120, cover ? 150 : 60);
        if (logo != null) {
            logo.setAlignment(cover ? Image.MIDDLE : Image.LEFT);
            document.add(logo);
        }
        Paragraph title = new Paragraph();
        title.setAlignment(cover ? Element.ALIGN_CENTER : Element.ALIGN_LEFT);
        title.setSpacingBefore(cover ? 100 : 10);
        title.add(new Phrase(settings.getReportTitle() == null ? "" : settings.getReportTitle(), titleFont));
        document.add(title);
        if (settings.getReportSubtitle() != null && !settings.getReportSubtitle().isEmpty()) {
            Paragraph subtitle = new Paragraph(settings.getReportSubtitle(), subtitleFont);
            // The subtitle copies the title's alignment, so both are centred on a cover and
            // left-aligned otherwise.
            subtitle.setAlignment(title.getAlignment());
            document.add(subtitle);
        }
        if (cover) {
            Paragraph name = new Paragraph(inspection.getName(), headFont);
            name.setAlignment(Element.ALIGN_CENTER);
            name.setSpacingBefore(60);
            document.add(name);
            Paragraph code = new Paragraph(inspection.getCode() + "   " + inspection.getActualDateText(), textFont);
            code.setAlignment(Element.ALIGN_CENTER);
            document.add(code);
            // On a cover the confidentiality text goes here; addInspectionData prints it only when
            // there is no cover, so it appears once either way.
            if (settings.isShowConfidentiality()) {
                addText(document, settings.getConfidentialityText());
            }
        }
    }

    /** The inspection's own fields as label/value rows; empty ones are left out. */
    public void addInspectionData(Document document) throws Exception {
        // Two columns in a 1:3 ratio: bold labels on the left, values on the right, filled by
        // addRow.
        PdfPTable table = new PdfPTable(new float[]{1f, 3f});
        table.setWidthPercentage(100);
        table.setSpacingBefore(10);
        addRow(table, "Inspection", inspection.getName());
        addRow(table, "Code", inspection.getCode());
        addRow(table, "Description", inspection.getCreator());
        addRow(table, "Template", inspection.getTitle());
        addRow(table, "Company", inspection.getCompanyName());
        addRow(table, "Site", inspection.getSiteName());
        addRow(table, "Area", inspection.getAreaName());
        addRow(table, "Start date", inspection.getStartDateText());
        addRow(table, "Date", inspection.getActualDateText());
        addRow(table, "Inspector", getPrintedBy());
        if (settings.isScore()) {
            // With score100 the first total is shown as a percentage; otherwise it is shown as the
            // first total out of the second. For example, totals 42 and 50 print "42 / 50", and
            // 1234.5 with the pattern below prints "1,234.5".
            Pair<Double, Double> totals = inspection.getTotals(settings.isScore100());
            DecimalFormat format = new DecimalFormat("#,##0.##");
            addRow(table, "Score", settings.isScore100()
                    ? format.format(totals.first) + " %"
                    : format.format(totals.first) + " / " + format.format(totals.second));
        }
        document.add(table);
        if (!settings.isShowFrontCover() && settings.isShowConfidentiality()) {
            addText(document, settings.getConfidentialityText());
        }
    }

    public void addRow(PdfPTable table, String label, String value) {
        // Blank values add no cells, so the label and value stay paired and the two-column rows
        // never shift.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        PdfPCell cell = new PdfPCell(new Phrase(label, boldFont));
        cell.setBorder(Rectangle.NO_BORDER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(value, textFont));
        cell.setBorder(Rectangle.NO_BORDER);
        table.addCell(cell);
    }

    public void addText(Document document, String text) throws Exception {
        // Null or blank text adds nothing, so callers can pass disclaimer or confidentiality
        // settings unchecked.
        if (text != null && !text.trim().isEmpty()) {
            Paragraph paragraph = new Paragraph(text, smallFont);
            paragraph.setSpacingBefore(20);
            paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
            document.add(paragraph);
        }
    }

    /** One row per section: its pass/fail answers counted as passed, failed, not applicable, and its open questions. */
    public void addSummary(Document document, List<EldanexFilter> sections) throws Exception {
        PdfPTable table = new PdfPTable(new float[]{4f, 1f, 1f, 1f, 1f});
        table.setWidthPercentage(100);
        table.setSpacingBefore(15);
        // The first row repeats as a header when the table breaks across pages.
        table.setHeaderRows(1);
        for (String head : new String[]{"Section", "Pass", "Fail", "N/A", "Open"}) {
            table.addCell(new Phrase(head, boldFont));
        }
        for (EldanexFilter section : sections) {
            // The four counts map to the Pass, Fail, N/A and Open columns in that order.
            int[] counts = new int[4];
            for (Eldanex question : getQuestions(section)) {
                String type = question.getType();
                Eldanex.DateType answer = question.getDateType();
                // For types 1 and 2, the ordinal of the answered DateType picks the column. The
                // order of DateType's constants therefore decides whether Pass, Fail or N/A is
                // incremented.
                if ((type.equals("1") || type.equals("2")) && answer != Eldanex.DateType.B) {
                    counts[answer.ordinal()]++;
                } else if (answer == Eldanex.DateType.B && COUNTED_TYPES.contains(type)) {
                    counts[3]++;
                }
            }
            table.addCell(new Phrase(section.getTitle(), textFont));
            for (int count : counts) {
                table.addCell(new Phrase(String.valueOf(count), textFont));
            }
        }
        document.add(table);
    }

    /**
     * A section whose results were never loaded is treated as having no questions rather than
     * failing.
     */
    public ArrayList<Eldanex> getQuestions(EldanexFilter section) {
        return section.getResults() != null ? section.getResults() : new ArrayList<Eldanex>();
    }

    public boolean isHeading(Eldanex question) {
        // These types are printed as shaded rows spanning both columns, with no answer cell and no
        // photos.
        return question.getType().equals("6") || question.getType().equals("7") || question.getType().equals("T");
    }

    public void addSection(Document document, EldanexFilter section, int index, boolean newPage) throws Exception {
        if (newPage) {
            document.newPage();
        }
        // With numbering, a section at index 2 is headed "3." and its first question is labelled
        // "3.1"; without numbering, both labels carry only their text.
        String number = settings.isAddNumbers() ? (index + 1) + "." : "";
        Paragraph head = new Paragraph((number.isEmpty() ? "" : number + " ") + section.getTitle(), headFont);
        head.setSpacingBefore(15);
        head.setSpacingAfter(5);
        document.add(head);

        // The question column takes 70 % of the width and the answer column 30 %.
        PdfPTable table = new PdfPTable(new float[]{7f, 3f});
        table.setWidthPercentage(100);
        ArrayList<Eldanex> questions = getQuestions(section);
        for (int i = 0; i < questions.size(); i++) {
            Eldanex question = questions.get(i);
            String label = (number.isEmpty() ? "" : number + (i + 1) + " ") + question.getQuestionText();
            if (isHeading(question)) {
                PdfPCell cell = new PdfPCell(new Phrase(label, boldFont));
                cell.setColspan(2);
                cell.setGrayFill(0.9f);
                table.addCell(cell);
                // Heading rows skip the answer cell because their cell already spans both columns,
                // which keeps the rows aligned.
                continue;
            }
            table.addCell(getQuestionCell(question, label));
            table.addCell(getAnswerCell(question));
            if (settings.isShowPhoto()) {
                addPhotos(table, question);
            }
        }
        // A section with no questions prints only its heading.
        if (!questions.isEmpty()) {
            document.add(table);
        }
    }

    /** The question, with its comments, additional information and priority as the settings ask. */
    public PdfPCell getQuestionCell(Eldanex question, String label) {
        Paragraph text = new Paragraph(label, textFont);
        // Comments and extended description are assumed non-null here, since isEmpty is called on
        // them directly.
        if (settings.isComments() && !question.getComments().isEmpty()) {
            text.add(Chunk.NEWLINE);
            text.add(new Chunk(question.getComments(), smallFont));
        }
        if (settings.isAdditionalInfo() && !question.getExtendedDesc().isEmpty()) {
            text.add(Chunk.NEWLINE);
            text.add(new Chunk(question.getExtendedDesc(), smallFont));
        }
        if (settings.isPriority()) {
            String priority = getPriority(question);
            if (!priority.isEmpty()) {
                text.add(Chunk.NEWLINE);
                text.add(new Chunk("Priority: " + priority, smallFont));
            }
        }
        PdfPCell cell = new PdfPCell();
        cell.addElement(text);
        return cell;
    }

    /** The priority chosen on the finding page (its position in R.array.priorities); none for 0. */
    public String getPriority(Eldanex question) {
        String[] names = app.getResources().getStringArray(R.array.priorities);
        try {
            int rating = Integer.parseInt(question.getPriority());
            // Index 0 and numbers outside the array give no priority. For example, "2" with four
            // names prints names[2], while "0", "7" or a non-number prints nothing.
            return rating > 0 && rating < names.length ? names[rating] : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Pass, fail and n/a show their icon (or its word when the icon is missing); other types their value. */
    public PdfPCell getAnswerCell(Eldanex question) {
        String type = question.getType();
        Eldanex.DateType answer = question.getDateType();
        Image image = null;
        String text = getAnswerText(question);
        // For answered types 1 and 2 the word replaces getAnswerText's empty result. If the icon
        // cannot be loaded, the cell built just below shows only that word.
        if ((type.equals("1") || type.equals("2")) && answer != Eldanex.DateType.B) {
            int icon = answer == Eldanex.DateType.R ? R.string.ic_btn_pass
                    : answer == Eldanex.DateType.F ? R.string.ic_btn_fail : R.string.ic_btn_na;
            // The icon file name comes from a string resource and is looked up in the report
            // assets folder.
            image = loadImage(StorageUtil.getReportAssetsDir(app) + app.getString(icon), 20, 20);
            text = answer == Eldanex.DateType.R ? "Pass" : answer == Eldanex.DateType.F ? "Fail" : "N/A";
        } else if ((type.equals("12") || type.equals("13")) && answer == Eldanex.DateType.R) {
            // For answered types 12 and 13 the first photo is placed in the answer cell; addPhotos
            // skips these types so the photo is not shown twice.
            image = loadImage(question.getFirstPhotoPath(), 120, 80);
        }
        PdfPCell cell = new PdfPCell(new Phrase(text, textFont));
        if (image != null) {
            // An image needs a cell in composite mode, so the cell is rebuilt and the text is
            // added as an element. For types 1 and 2 only the icon is shown.
            cell = new PdfPCell();
            image.setAlignment(Image.MIDDLE);
            if (!type.equals("1") && !type.equals("2")) {
                cell.addElement(new Phrase(text, textFont));
            }
            cell.addElement(image);
        }
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    public String getAnswerText(Eldanex question) {
        // Unanswered questions print an empty answer cell.
        if (question.getDateType() != Eldanex.DateType.R) {
            return "";
        }
        DecimalFormat number = new DecimalFormat("#,##0.###");
        String type = question.getType();
        if (type.equals("3")) {
            return number.format(question.getHour());
        } else if (type.equals("4") || type.equals("5")) {
            // Both numbers are printed separated by a slash. For example, 3.5 and 10 print
            // "3.5/10".
            return number.format(question.getHour()) + "/" + number.format(question.getMinute());
        } else if (type.equals("8")) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(question.getDate().getTime());
        } else if (type.equals("9")) {
            return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(question.getDateTime().getTime());
        } else if (type.equals("13")) {
            // The location question keeps longitude in hour and latitude in minute.
            return question.getMinute() + ", " + question.getHour();
        }
        return question.getLabelThree();
    }

    /** Up to three photos of a finding (edited or original ones, as the settings ask) in one row. */
    public void addPhotos(PdfPTable table, Eldanex question) {
        // These types already show their photo in the answer cell.
        if (question.getType().equals("12") || question.getType().equals("13")) {
            return;
        }
        String[] paths = settings.isPhotoOriginal()
                ? new String[]{question.getFirstOriginalPath(), question.getSecondOriginalPath(), question.getThirdOriginalPath()}
                : new String[]{question.getFirstPhotoPath(), question.getSecondPhotoPath(), question.getThirdPhotoPath()};
        // Photos are laid out in a three-column inner table, one column per photo slot.
        PdfPTable photos = new PdfPTable(3);
        int count = 0;
        for (String path : paths) {
            Image image = loadPhoto(path);
            if (image != null) {
                PdfPCell cell = new PdfPCell(image);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPadding(3);
                photos.addCell(cell);
                count++;
            }
        }
        if (count > 0) {
            // completeRow fills the empty cells of a row with one or two photos, which iText would
            // otherwise not render.
            photos.completeRow();
            PdfPCell cell = new PdfPCell(photos);
            // The photo row spans both columns of the section table, just below its question.
            cell.setColspan(2);
            table.addCell(cell);
        }
    }

    /** A photo scaled down to the picture size setting into report_assets, or the file itself. */
    public Image loadPhoto(String path) {
        if (path == null || path.isEmpty() || !StorageUtil.fileExists(app, path)) {
            return null;
        }
        int size = 240;
        try {
            // A picture size setting that is not a number keeps 240 points as both the scaling
            // size and the box size.
            size = Integer.parseInt(settings.getPictureSize());
        } catch (Exception e) {
            // keep the default size
        }
        ArrayList<String> resized = StorageUtil.resizeImages(app, new ArrayList<>(Collections.singletonList(path)), size);
        // The scaled copies are recorded before any of them is loaded, so createPdf deletes them
        // even if loading fails.
        resizedImages.addAll(resized);
        for (String candidate : resized) {
            Image image = loadImage(candidate, size, size);
            if (image != null) {
                return image;
            }
        }
        // If no scaled copy can be loaded, the original file is scaled to the same box instead.
        return loadImage(path, size, size);
    }

    /** The image of a file scaled to fit the box, or null (logged) when it is missing or unreadable. */
    public Image loadImage(String path, float width, float height) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            Image image = Image.getInstance(path);
            // scaleToFit keeps the aspect ratio. For example, a 400 × 200 image in a 200 × 100 box
            // becomes 200 × 100, and in a 20 × 20 box it becomes 20 × 10.
            image.scaleToFit(width, height);
            return image;
        } catch (Exception e) {
            log("AuditReport: image not added " + path + ", " + e);
            return null;
        }
    }

    /** The signer's name and the signature image of the inspection, when it was signed. */
    public void addSignature(Document document) throws Exception {
        String signedBy = inspection.getSignedBy();
        Image image = loadImage(inspection.getSignaturePath(), 200, 100);
        // If there is neither a name nor a readable signature image, nothing is added, not even
        // the heading.
        if ((signedBy == null || signedBy.isEmpty()) && image == null) {
            return;
        }
        Paragraph paragraph = new Paragraph("Signature", boldFont);
        paragraph.setSpacingBefore(20);
        document.add(paragraph);
        if (image != null) {
            document.add(image);
        }
        if (signedBy != null && !signedBy.isEmpty()) {
            document.add(new Paragraph(signedBy, textFont));
        }
    }
}
