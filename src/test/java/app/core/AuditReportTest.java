/*
 * Stores an inspection in the database, renders it to PDF with AuditReport, and reads the file
 * back to check which parts the settings include. setUp prepares the database and external
 * storage, writes only the pass icon into the report assets, and fills in the title, the logo
 * path, the inspector name, the disclaimer and the confidentiality text. createInspection stores
 * one section with four questions and reloads it with its routes and results. pages extracts the
 * text of each page and images counts image draw operators, so the tests check both. The last
 * constructor argument decides whether the generated-by notice is printed.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.SettingsStore;
import bradator.android.BradatorApplication;
import bradator.android.R;

/** The PDF report of an inspection stored in the database, read back with iText's text extractor. */
@RunWith(RobolectricTestRunner.class)
public class AuditReportTest {

    BradatorApplication app;
    AppSettings settings;
    Eldanex2 inspection;
    /**
     * Output path in the app's internal files directory; every createPdf call in a test overwrites
     * this file.
     */
    String pdf;

    @Before
    public void setUp() throws Exception {
        app = (BradatorApplication) RuntimeEnvironment.getApplication();
        DbManager.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.createStorageDirs(app);
        BradatorApplication.setDataDir(app.getExternalFilesDir("Donwload"));
        // The pass icon as LaunchScreen writes it; fail and n/a icons are missing.
        StorageUtil.writeRawResource(app, app.getString(R.string.ic_btn_pass), R.drawable.ic_pass);
        settings = SettingsStore.loadSettings(app);
        settings.setReportTitle("Monthly site report");
        // No file exists at this path, so createPdf has to log the logo and carry on without it.
        settings.setReportLogo("/missing/logo.png");
        settings.setFullName("Ann Inspector");
        settings.setDisclaimerText("No liability taken");
        settings.setConfidentialityText("Internal use only");
        inspection = createInspection();
        pdf = new File(app.getFilesDir(), "report.pdf").getAbsolutePath();
    }

    Eldanex2 createInspection() throws Exception {
        // A finding photo: a copy of the pass icon.
        String photo = StorageUtil.getPicturesDir(app) + "photo1.png";
        // Copies the pass icon written in setUp, so this must run after writeRawResource; the copy
        // becomes the only photo that exists.
        Files.copy(new File(StorageUtil.getReportAssetsDir(app) + app.getString(R.string.ic_btn_pass)).toPath(), new File(photo).toPath());
        DbManager db = DbManager.getInstance();
        Eldanex2 insp = new Eldanex2();
        // The section's eldanex id and each question's section id must match these ids, or the
        // reload below would not find the children.
        insp.setEldanexId("100000000001");
        insp.setServerId("");
        insp.setName("Warehouse check");
        insp.setCode("WH-7");
        insp.setCompanyName("Acme Ltd");
        db.insertEldanex(insp);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("200000000001");
        section.setEldanexId(insp.getEldanexId());
        section.setTitle("Fire exits");
        db.insertInspectionItem(section);
        Eldanex marked = question("300000000001", "1", "Exits are marked", Eldanex.DateType.R);
        marked.setHour(1);
        marked.setComments("Sign above door faded");
        marked.setPriority("2");
        marked.setExtendedDesc("Check every floor");
        marked.setFirstPhotoPath(photo);
        // No file exists here, so only the first photo is drawn; it is one of the two images
        // counted in the first test.
        marked.setSecondPhotoPath("/missing/photo2.jpg");
        db.insertBehaviour(marked);
        Eldanex number = question("300000000002", "11", "Extinguisher number", Eldanex.DateType.R);
        number.setLabelThree("EX-42");
        db.insertBehaviour(number);
        db.insertBehaviour(question("300000000003", "1", "Doors unlocked", Eldanex.DateType.F));
        db.insertBehaviour(question("300000000004", "3", "Temperature", Eldanex.DateType.B));

        // Reloading through getEldanex and loading every route's results gives the report the tree
        // as stored in the database, not the objects built above.
        Eldanex2 loaded = db.getEldanex(null, insp.getEldanexId());
        for (EldanexFilter route : loaded.loadRoutes(null)) {
            route.loadResults(null);
        }
        return loaded;
    }

    /**
     * Builds a question in section 200000000001 without saving it; callers set any extra fields
     * and insert it themselves.
     */
    Eldanex question(String id, String type, String text, Eldanex.DateType answer) {
        Eldanex question = new Eldanex();
        question.setUuid(id);
        question.setSectionId("200000000001");
        question.setType(type);
        question.setQuestionText(text);
        question.setDateType(answer);
        return question;
    }

    /**
     * PdfReader numbers pages from 1, hence i + 1, while the returned array starts at 0.
     */
    String[] pages(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = extractor.getTextFromPage(i + 1);
        }
        return pages;
    }

    /** Images drawn on the pages (their masks are not drawn by themselves). */
    int images(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        int count = 0;
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            // ISO-8859-1 maps each byte of the raw content stream to one char, so the regex can
            // match operators that sit between binary data. It counts Do operators on XObjects
            // named img followed by digits.
            Matcher drawn = Pattern.compile("/img\\d+ Do").matcher(new String(reader.getPageContent(i), "ISO-8859-1"));
            while (drawn.find()) {
                count++;
            }
        }
        return count;
    }

    String all(String[] pages) {
        // Joining the pages lets a single contains check cover the whole document, including text
        // that moved to a later page.
        return String.join("\n", pages);
    }

    @Test
    public void reportHoldsCoverSectionsAnswersAndScore() throws Exception {
        // With both score settings on, the score is printed as a percentage, here 100 %.
        settings.setScore(true);
        settings.setScore100(true);
        AuditReport report = new AuditReport(app, inspection, settings, pdf, true);

        // The missing logo, photo and icons are left out, not fatal.
        assertTrue(report.getLog(), report.createPdf());
        // The log names the missing logo but not the pass icon, which exists.
        assertTrue(report.getLog().contains("/missing/logo.png"));
        assertFalse(report.getLog().contains(app.getString(R.string.ic_btn_pass)));
        String[] pages = pages(pdf);
        assertTrue(pages[0].contains("Monthly site report"));
        assertTrue(pages[0].contains("Warehouse check"));
        assertTrue(pages[0].contains("Internal use only"));
        // Page one is the cover; the section title first appears on a later page.
        assertFalse(pages[0].contains("Fire exits"));
        String text = all(pages);
        assertTrue(text.contains("Acme Ltd"));
        assertTrue(text.contains("Ann Inspector"));
        assertTrue(text.contains("1. Fire exits"));
        assertTrue(text.contains("1.1 Exits are marked"));
        assertTrue(text.contains("Sign above door faded"));
        // The stored priority "2" is printed as the word Medium.
        assertTrue(text.contains("Priority: Medium"));
        // The label-three value set on the second question is printed.
        assertTrue(text.contains("EX-42"));
        // The pass icon is drawn; with no fail icon file its word stands in.
        assertTrue(text.contains("Fail"));
        // Summary row: 1 pass, 1 fail, 0 n/a, 1 open; score 1 of 1 point (the fail earns 0 of 0).
        assertTrue(text.contains("Fire exits 1 1 0 1"));
        assertTrue(text.contains("100 %"));
        assertTrue(text.contains("No liability taken"));
        // The extended description stays out because additional info is not switched on here,
        // unlike in the next test.
        assertFalse(text.contains("Check every floor"));
        // The pass icon and the one existing photo.
        assertEquals(2, images(pdf));
    }

    @Test
    public void settingsLeaveOutOptionalParts() throws Exception {
        // Every optional part is off except additional info; photos are off as well.
        settings.setShowFrontCover(false);
        settings.setPageBreak(false);
        settings.setSummary(false);
        settings.setAddNumbers(false);
        settings.setComments(false);
        settings.setPriority(false);
        settings.setShowDisclaimer(false);
        settings.setShowConfidentiality(false);
        settings.setAdditionalInfo(true);
        settings.setShowPhoto(false);
        AuditReport report = new AuditReport(app, inspection, settings, pdf, true);

        assertTrue(report.getLog(), report.createPdf());
        String[] pages = pages(pdf);
        // With no cover and no page breaks, the whole report fits on one page.
        assertEquals(1, pages.length);
        String text = pages[0];
        assertTrue(text.contains("Monthly site report"));
        assertTrue(text.contains("Fire exits"));
        assertTrue(text.contains("Exits are marked"));
        assertTrue(text.contains("Check every floor"));
        // With numbering off, no "1.1" prefix is printed.
        assertFalse(text.contains("1.1"));
        assertFalse(text.contains("Sign above door faded"));
        assertFalse(text.contains("Priority"));
        assertFalse(text.contains("No liability taken"));
        assertFalse(text.contains("Internal use only"));
        // With the summary off, the word Open appears nowhere.
        assertFalse(text.contains("Open"));
        // With photos off, only the pass icon is drawn.
        assertEquals(1, images(pdf));
    }

    @Test
    public void watermarkOnlyWithoutPowerStatus() throws Exception {
        String notice = app.getString(R.string.rpt_generated);
        // false as the last argument prints the generated notice and the Safety Inspector text.
        assertTrue(new AuditReport(app, inspection, settings, pdf, false).createPdf());
        String text = all(pages(pdf));
        assertTrue(text.contains(notice));
        assertTrue(text.contains("Safety Inspector"));

        // true writes the same path again without either text.
        assertTrue(new AuditReport(app, inspection, settings, pdf, true).createPdf());
        text = all(pages(pdf));
        assertFalse(text.contains(notice));
        assertFalse(text.contains("Safety Inspector"));
    }
}
