/*
 * Exercises DbManager and the model classes that store themselves through it, on a database
 * initialised before each test and released after. Helpers insert an inspection, a section under
 * it and a question under a section, each with a fresh timestamp id, and assert that the insert
 * returned a positive row id. The tests cover create, read, update, reordering, cascading deletes,
 * merging an inspection from the server by its sync ids, completion percentages, dashboard counts
 * and the weighted score.
 */
package app.eldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.EldanexJson;
import app.core.EldanexStatus;
import app.core.TimestampIds;

/** Inspections, sections and questions in the "bradator" database, and the scores built on them. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
    DbManager db;

    @Before
    public void setUp() {
        // deleting a question also deletes its files, which needs mounted storage (as on a device)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DbManager.init(RuntimeEnvironment.getApplication());
        db = DbManager.getInstance();
    }

    @After
    public void tearDown() {
        DbManager.release();
    }

    Eldanex2 inspection(String name) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(TimestampIds.currentTimeId());
        e.setName(name);
        assertTrue(db.insertEldanex(e) > 0);
        return e;
    }

    EldanexFilter section(Eldanex2 inspection, String title, double weight) {
        EldanexFilter f = new EldanexFilter();
        f.setItemId(TimestampIds.currentTimeId());
        f.setEldanexId(inspection.getEldanexId());
        f.setTitle(title);
        f.setWeight(weight);
        assertTrue(db.insertInspectionItem(f) > 0);
        return f;
    }

    /**
     * The pass and fail values go into setHour and setMinute and the weight into setOrder, and the
     * scoring tests rely on them in those roles.
     */
    Eldanex question(EldanexFilter section, String type, Eldanex.DateType answer, double passValue, double failValue, int weight) {
        Eldanex q = new Eldanex();
        q.setUuid(TimestampIds.currentTimeId());
        q.setSectionId(section.getItemId());
        q.setType(type);
        q.setDateType(answer);
        q.setHour(passValue);
        q.setMinute(failValue);
        q.setOrder(weight);
        assertTrue(db.insertBehaviour(q) > 0);
        return q;
    }

    /**
     * Defaults are a pass value of 1, a fail value of 0 and a weight of 1.
     */
    Eldanex question(EldanexFilter section, String type, Eldanex.DateType answer) {
        return question(section, type, answer, 1, 0, 1);
    }

    void setStatus(Eldanex2 inspection, EldanexStatus status) {
        inspection.setStatus(status);
        assertTrue(inspection.update(null));
    }

    @Test
    public void inspectionIsCreatedReadUpdatedAndDeleted() {
        Eldanex2 insp = new Eldanex2();
        insp.setEldanexId(TimestampIds.currentTimeId());
        insp.setName("Boiler room");
        // The deprecated Date constructor counts years from 1900 and months from zero, and both
        // times read back as twelve digits, year through minute, with no seconds.
        insp.setStartDate(new Date(120, 0, 2, 9, 30));
        insp.setActualDate(new Date(120, 0, 3, 17, 5));
        insp.setStatus(EldanexStatus.SIGNED);   // a new row always starts open
        db.insertEldanex(insp);
        Eldanex2 template = inspection("Checklist");
        // A site code of TEMPLATE moves the row out of listWalkabouts and into loadTemplates, as
        // the two name lists below show.
        template.setSiteCode("TEMPLATE");
        template.update(null);

        Eldanex2 read = db.getEldanex(null, insp.getEldanexId());
        assertEquals("Boiler room", read.getName());
        assertEquals(EldanexStatus.OPEN, read.getStatus());
        assertEquals("202001020930", read.getStartTime());
        assertEquals("202001031705", read.getActualTime());
        assertEquals(Arrays.asList("Boiler room"), names(db.listWalkabouts(null, "", "")));
        assertEquals(Arrays.asList("Checklist"), names(Eldanex2.loadTemplates(null)));

        read.setSignedBy("Ann Lee");
        // Saving with status READY reads back as LOCKED, and the signer set just before the update
        // is stored with it.
        setStatus(read, EldanexStatus.READY);
        Eldanex2 closed = db.getEldanex(null, insp.getEldanexId());
        assertEquals(EldanexStatus.LOCKED, closed.getStatus());
        assertEquals("Ann Lee", closed.getSignedBy());

        EldanexFilter doors = section(closed, "Doors", 1);
        question(doors, "1", Eldanex.DateType.R);
        // Deleting the inspection also removes its sections and their questions, which is checked
        // through the ids kept from before the delete.
        closed.delete(null);
        assertNull(db.getEldanex(null, insp.getEldanexId()));
        assertTrue(db.listInspectionItems(null, insp.getEldanexId()).isEmpty());
        assertTrue(db.listBehaviours(null, doors.getItemId()).isEmpty());
    }

    @Test
    public void sectionsAndQuestionsAreUpdatedReorderedAndDeleted() {
        Eldanex2 insp = inspection("Site walk");
        EldanexFilter a = section(insp, "A", 1);
        EldanexFilter b = section(insp, "B", 2);
        Eldanex q1 = question(a, "1", Eldanex.DateType.B);
        question(a, "3", Eldanex.DateType.B);

        q1.setDateType(Eldanex.DateType.F);
        q1.setComments("rust on hinge");
        assertTrue(q1.isSaved(null));
        a.setTitle("Entrance");
        assertEquals(1, db.updateInspectionItem(a));

        // Swapping the ids of A and B swaps their list order, so B comes first and keeps its own
        // weight of 2 while the renamed A now sits second.
        db.swapInspectionItemIds(a.getItemId(), b.getItemId());
        ArrayList<EldanexFilter> routes = insp.loadRoutes(null);
        assertEquals(Arrays.asList("B", "Entrance"), Arrays.asList(routes.get(0).getTitle(), routes.get(1).getTitle()));
        assertEquals(2.0, routes.get(0).getWeight(), 0);
        EldanexFilter entrance = routes.get(1);
        ArrayList<Eldanex> qs = entrance.loadResults(null);
        assertEquals(Eldanex.DateType.F, qs.get(0).getDateType());
        assertEquals("rust on hinge", qs.get(0).getComments());

        // The same swap for questions lists the type 3 question before the type 1 question.
        db.swapBehaviourIds(qs.get(0).getUuid(), qs.get(1).getUuid());
        qs = entrance.loadResults(null);
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(qs.get(0).getType(), qs.get(1).getType()));

        assertEquals(1, db.deleteBehaviour(qs.get(0).getUuid()));
        assertEquals(1, entrance.loadResults(null).size());
        // Deleting a section through the model also deletes its questions.
        entrance.delete(null);
        assertEquals(1, insp.loadRoutes(null).size());
        assertTrue(db.listBehaviours(null, entrance.getItemId()).isEmpty());
    }

    @Test
    public void serverInspectionIsMergedBySyncIds() {
        Eldanex q = new Eldanex();
        q.setServerId("B-7");
        q.setQuestionText("Gutters clear?");
        EldanexFilter roof = new EldanexFilter();
        roof.setServerId("S-3");
        roof.setTitle("Roof");
        roof.setResults(new ArrayList<>(Arrays.asList(q)));
        Eldanex2 insp = new Eldanex2();
        insp.setServerId("W-1");
        insp.setName("From server");
        insp.setRoutes(new ArrayList<>(Arrays.asList(roof)));

        // The first save assigns a local id. The second save, after only the question text
        // changed, must update the same rows by their server ids rather than insert copies.
        assertTrue(db.saveEldanex(insp));
        String id = insp.getEldanexId();
        q.setQuestionText("Gutters clean?");
        assertTrue(db.saveEldanex(insp));

        assertEquals(id, db.getEldanexIdBySync("W-1"));
        ArrayList<Eldanex2> all = db.listWalkabouts(null, null, "");
        assertEquals(1, all.size());
        ArrayList<EldanexFilter> routes = all.get(0).loadRoutes(null);
        assertEquals(1, routes.size());
        ArrayList<Eldanex> results = routes.get(0).loadResults(null);
        assertEquals(1, results.size());
        assertEquals("Gutters clean?", results.get(0).getQuestionText());
    }

    @Test
    public void completionCountsAnsweredQuestionsOfOpenInspectionsOnly() {
        Eldanex2 insp = inspection("Warehouse");
        EldanexFilter s1 = section(insp, "Racks", 1);
        EldanexFilter s2 = section(insp, "Exits", 1);
        EldanexFilter empty = section(insp, "Notes", 1);
        question(s1, "1", Eldanex.DateType.R);
        question(s1, "2", Eldanex.DateType.N);
        question(s1, "4", Eldanex.DateType.B);
        question(s1, "6", Eldanex.DateType.B);   // type 6 is not a question that counts
        question(s2, "10", Eldanex.DateType.B);

        // A section's score is its answered counting questions over all its counting questions, as
        // a whole-number percentage. Racks has three counting questions, since type 6 is left out,
        // and two are answered with R or N, so 2 of 3 gives 66 after truncation. Exits has its
        // single type 10 question at B and gives 0, and a section with no questions scores 100.
        assertEquals(66, db.getInspectionItemScore(s1.getItemId()));
        assertEquals(0, db.getInspectionItemScore(s2.getItemId()));
        assertEquals(100, db.getInspectionItemScore(empty.getItemId()));
        // The inspection score pools questions across sections instead of averaging the section
        // scores: 2 answered of 4 counting gives 50, not the mean of 66, 0 and 100.
        assertEquals(50, db.getEldanexScore(insp.getEldanexId()));

        // Once the inspection is READY, every score reads 100 whatever the answers.
        setStatus(insp, EldanexStatus.READY);
        assertEquals(100, db.getEldanexScore(insp.getEldanexId()));
        assertEquals(100, db.getInspectionItemScore(s2.getItemId()));
    }

    @Test
    public void dashboardCountsPerStatusAndCompleteOpenInspections() {
        Eldanex2 done = inspection("Done");
        question(section(done, "S", 1), "1", Eldanex.DateType.R);
        Eldanex2 started = inspection("Started");
        EldanexFilter s = section(started, "S", 1);
        question(s, "1", Eldanex.DateType.R);
        question(s, "5", Eldanex.DateType.B);
        setStatus(inspection("Closed"), EldanexStatus.READY);
        setStatus(inspection("Cancelled"), EldanexStatus.CANCELLED);
        Eldanex2 template = inspection("Template");
        template.setSiteCode("TEMPLATE");
        template.update(null);
        question(section(template, "S", 1), "1", Eldanex.DateType.R);

        Map<String, Integer> counts = new HashMap<>();
        // countWalkabouts fills the map by status key, and the template is left out of every
        // count.
        db.countWalkabouts(counts);
        assertEquals(Integer.valueOf(2), counts.get("O"));
        assertEquals(Integer.valueOf(1), counts.get("R"));
        assertEquals(Integer.valueOf(1), counts.get("X"));
        // The "all" key counts Done, Started, Closed and Cancelled. CI is 1 because only Done has
        // every counting question answered, while Started still has a type 5 question at B.
        assertEquals(Integer.valueOf(4), counts.get("all"));
        assertEquals(Integer.valueOf(1), counts.get("CI"));
    }

    @Test
    public void weightedScoreUsesAnswerValuesWeightsAndPicklistValues() {
        Eldanex2 insp = inspection("Audit");
        EldanexFilter heavy = section(insp, "Fire", 1.5);
        EldanexFilter light = section(insp, "Housekeeping", 1);
        question(heavy, "1", Eldanex.DateType.R, 2, 0, 2);   // pass earns 2 x 1.5 x 2 = 6 of 6
        question(heavy, "2", Eldanex.DateType.F, 3, 1, 1);   // fail earns 1 x 1.5 = 1.5 of 4.5
        question(heavy, "1", Eldanex.DateType.B, 5, 0, 1);   // unanswered: not counted
        question(heavy, "2", Eldanex.DateType.N, 0, 4, 1);   // n/a earns nothing of 4 x 1.5 = 6
        question(light, "3", Eldanex.DateType.R, 9, 9, 1);   // other types are not scored
        // Picklist lines are label;value pairs, and the chosen label is stored as the third label,
        // whose value then scales with the question weight.
        String picklist = EldanexJson.toListXml("Good;2\nPoor;-1\nUnknown;#");
        Eldanex good = question(light, "10", Eldanex.DateType.R, 0, 0, 3);
        good.setLabelTwo(picklist);
        good.setLabelThree("Poor");                           // earns -1 x 3 = -3 of 2 x 3 = 6
        good.isSaved(null);
        Eldanex unknown = question(light, "10", Eldanex.DateType.R, 0, 0, 1);
        unknown.setLabelTwo(picklist);
        unknown.setLabelThree("Unknown");                     // "#": left out of score and total
        unknown.isSaved(null);

        // getTotals(false) returns earned and possible points: 6 + 1.5 + 0 - 3 = 4.5 earned out of
        // 6 + 4.5 + 6 + 6 = 22.5 possible.
        Pair<Double, Double> raw = insp.getTotals(false);
        assertEquals(4.5, raw.first, 1e-9);
        assertEquals(22.5, raw.second, 1e-9);
        // With true, calculateScore turns the earned points into a percentage of the possible
        // ones, 4.5 / 22.5 = 20, and leaves the possible total unchanged.
        Pair<Double, Double> percent = db.calculateScore(insp.getEldanexId(), true);
        assertEquals(20.0, percent.first, 1e-9);
        assertEquals(22.5, percent.second, 1e-9);
    }

    @Test
    public void missingWeightsCountAsOne() {
        Eldanex2 insp = inspection("Upgraded");
        EldanexFilter s = section(insp, "Old", 2);
        question(s, "1", Eldanex.DateType.R, 3, 0, 1);
        // Setting both weights to NULL directly in SQL shows that a NULL weight counts as 1: the R
        // answer earns its pass value 3 x 1 x 1 = 3, even though the section was created with
        // weight 2.
        db.getDatabase().execSQL("UPDATE inspection_item SET weight = NULL WHERE id_inspection_item = ?", new Object[]{s.getItemId()});
        db.getDatabase().execSQL("UPDATE behaviour SET weight = NULL WHERE id_inspection_item = ?", new Object[]{s.getItemId()});
        assertEquals(3.0, db.calculateScore(insp.getEldanexId(), false).first, 1e-9);
    }

    @Test
    public void deletesGoOnWhenListingFails() {
        Eldanex2 insp = inspection("Plant");
        EldanexGroup site = new EldanexGroup();
        site.setId("S1");
        // The test passes as long as neither delete throws, and it asserts nothing else.
        db.getDatabase().execSQL("DROP TABLE eldanex");   // the site's inspections can't be listed
        site.delete(null);
        DbManager.release();                              // the sections can't be queried
        insp.delete(null);
    }

    static ArrayList<String> names(ArrayList<Eldanex2> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Eldanex2 e : list) names.add(e.getName());
        return names;
    }
}
