/*
 * Parses template XML with TemplateXmlLoader and reads the result back through the model classes.
 * The tests pin down how each XML element lands in a stored field, including several that are read
 * back under names unlike the element's. They also check that parseTemplate returns null once the
 * database has been closed. DbManager is initialised inside each test and released after it, and
 * the first test expects exactly one stored template.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/** A template XML file becomes a template with its sections and questions in the database. */
@RunWith(RobolectricTestRunner.class)
public class TemplateXmlLoaderTest {
    /**
     * Template with two sections: Fridge holds two questions and Floor holds none. The mapping
     * checked below is that the template's Description becomes its creator and its Author its
     * subtitle. A question's Max is read back with getMinute, Restriction with getDay and Weigth
     * with getOrder, and the entity-escaped PicklistValues text is stored unescaped as the second
     * label.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<WATemplate><Name>Kitchen</Name>"
            + "<Description>Daily check</Description><Locked>1</Locked><Required>1</Required><Language>English</Language>"
            + "<Author>Ana</Author><InspectionItems>"
            + "<InspectionItem><Description>Fridge</Description><Locked>0</Locked><Required>1</Required><BehaviourItems>"
            + "<BehaviourItem><Description>Temperature (°C)</Description><Required>1</Required><Kind>4</Kind><Max>8</Max>"
            + "<Restriction>2</Restriction><ExtendedDesc>Read the display</ExtendedDesc><TemplateItemID>K-1</TemplateItemID>"
            + "<Weigth>3</Weigth></BehaviourItem>"
            + "<BehaviourItem><Description>Door seal</Description><Kind>10</Kind>"
            + "<PicklistValues>&lt;list&gt;&lt;item value=\"1.0\"&gt;Ok&lt;/item&gt;&lt;/list&gt;</PicklistValues>"
            + "</BehaviourItem></BehaviourItems></InspectionItem>"
            + "<InspectionItem><Description>Floor</Description><Locked>1</Locked><Required>0</Required></InspectionItem>"
            + "</InspectionItems></WATemplate>";

    @After
    public void tearDown() {
        DbManager.release();
    }

    @Test
    public void templateFileIsStoredWithSectionsAndQuestions() throws Exception {
        DbManager.init(RuntimeEnvironment.getApplication());
        new TemplateXmlLoader(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).parseTemplate(null);

        ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(null);
        assertEquals(1, templates.size());
        Eldanex2 t = templates.get(0);
        assertEquals("Kitchen", t.getName());
        assertEquals("Daily check", t.getCreator());
        assertEquals("Ana", t.getSubtitle());
        assertFalse(t.canAddSections());   // <Locked>1: no sections may be added
        assertTrue(t.isRequired());

        ArrayList<EldanexFilter> sections = t.loadRoutes(null);
        assertEquals(2, sections.size());
        assertEquals("Fridge", sections.get(0).getTitle());
        // Locked 0 and Required 1 on Fridge give a section that accepts findings and is required,
        // while Floor's Locked 1 and Required 0 give the opposite.
        assertTrue(sections.get(0).canAddFindings() && sections.get(0).isRequired());
        assertFalse(sections.get(1).canAddFindings() || sections.get(1).isRequired());
        assertTrue(sections.get(1).loadResults(null).isEmpty());

        ArrayList<Eldanex> questions = sections.get(0).loadResults(null);
        assertEquals(2, questions.size());
        Eldanex temp = questions.get(0);
        assertEquals("Temperature (°C)", temp.getQuestionText());
        assertEquals("4", temp.getType());
        assertEquals(8, temp.getMinute(), 0);
        assertEquals(2, temp.getDay(), 0);
        assertEquals("Read the display", temp.getExtendedDesc());
        assertEquals("K-1", temp.getTemplateItemId());
        assertEquals(3, temp.getOrder());
        assertTrue(temp.isRequired());
        Eldanex seal = questions.get(1);
        assertEquals("10", seal.getType());
        assertEquals("<list><item value=\"1.0\">Ok</item></list>", seal.getLabelTwo());
    }

    @Test
    public void emptyPicklistKeepsTheSecondLabelAndAFailedSaveGivesNull() throws Exception {
        DbManager.init(RuntimeEnvironment.getApplication());
        // Adds a Customlabel2 and an empty PicklistValues to the first question, to show that an
        // empty picklist does not overwrite the second label taken from Customlabel2.
        String xml = XML.replace("<Max>8</Max>", "<Max>8</Max><Customlabel2>Max</Customlabel2><PicklistValues/>");
        new TemplateXmlLoader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parseTemplate(null);
        assertEquals("Max", Eldanex2.loadTemplates(null).get(0).loadRoutes(null).get(0).loadResults(null).get(0).getLabelTwo());

        // With the database closed the save fails, and parseTemplate reports this by returning
        // null instead of throwing.
        DbManager.getInstance().getDatabase().close();
        assertNull(new TemplateXmlLoader(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).parseTemplate(null));
    }
}
