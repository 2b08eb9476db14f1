/*
 * Reads a template XML document into an Eldanex2 whose routes are EldanexFilter items, each
 * carrying a list of Eldanex behaviours, then writes them to the database with fresh time-based
 * ids. parseTemplate attaches android.sax listeners to the element paths. As the SAX reader
 * streams the document, start listeners create the current item or behaviour, end-text listeners
 * copy values onto it, and end listeners attach finished objects to their parent lists. The
 * template, lists and current objects are fields shared by those listeners, so one loader runs one
 * parse at a time. Storing follows the parse: template first, then each item, then its behaviours.
 */
package app.core;

import android.app.Activity;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.SAXException;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/**
 * Parses a template XML document rooted at WATemplate into a Eldanex2 with its inspection items
 * and behaviours, then stores all three in the database. Parse state lives in fields so the
 * anonymous listeners can share it.
 */
public class TemplateXmlLoader {
    /**
     * Used only when no stream was given; the stream constructor leaves it null.
     */
    public String filePath;
    public InputStream inputStream;

    /**
     * Built by the current parse and returned from it; every listener below writes into it or its
     * children.
     */
    public Eldanex2 template;
    public ArrayList<EldanexFilter> items;
    public ArrayList<Eldanex> behaviours;

    /**
     * Replaced at the start of each InspectionItem and BehaviourItem; the end-text listeners write
     * into whichever object is current.
     */
    public EldanexFilter currentItem;
    public Eldanex currentBehaviour;

    public TemplateXmlLoader(String filePath) {
        inputStream = null;
        this.filePath = filePath;
    }

    public TemplateXmlLoader(InputStream stream) {
        inputStream = stream;
    }

    /**
     * Returns the caller's stream when one was given. Otherwise it opens a new FileInputStream on
     * filePath, which throws FileNotFoundException if the file is absent.
     */
    public final InputStream openInputStream() throws FileNotFoundException {
        if (inputStream != null) {
            return inputStream;
        }

        return new FileInputStream(filePath);
    }

    public final boolean saveBehaviour(DbManager db, Eldanex behaviour) {
        long behaviourId = db.insertBehaviour(behaviour);

        // A positive id counts as stored; zero or a negative result gives false.
        return behaviourId > 0;
    }

    public final boolean saveItem(DbManager db, EldanexFilter item) {
        long itemid = db.insertInspectionItem(item);

        return itemid > 0;
    }

    public final boolean saveTemplate(DbManager db, Eldanex2 eldanex) {
        long eldanexId = db.insertEldanex(eldanex);

        // This result alone decides whether items and behaviours are stored afterwards.
        return eldanexId > 0;
    }

    /**
     * Parses the document, assigns a fresh time-based id, and then persists the template, each
     * item and each behaviour. IOException and SAXException from parsing propagate; any
     * exception thrown while saving gives null.
     */
    public Eldanex2 parseTemplate(final Activity activity) throws IOException, SAXException {
        // Each call starts a new template, marked with the site code TEMPLATE.
        template = new Eldanex2();
        template.setSiteCode("TEMPLATE");

        // Listeners fire only for these exact paths, and elements outside them are ignored.
        RootElement root = new RootElement("WATemplate");
        Element elementName = root.getChild("Name");
        Element elementDescription = root.getChild("Description");
        Element elementLocked = root.getChild("Locked");
        Element elementRequired = root.getChild("Required");
        Element elementLanguage = root.getChild("Language");
        Element elementAuthor = root.getChild("Author");

        Element itemsList = root.getChild("InspectionItems");
        // InspectionItem listeners run only when it is nested in InspectionItems; the same nesting
        // holds for each level below.
        Element itemNode = itemsList.getChild("InspectionItem");

        Element elementTag = itemNode.getChild("Description");
        Element elementItemLocked = itemNode.getChild("Locked");
        Element elementItemRequired = itemNode.getChild("Required");
        Element behavioursList = itemNode.getChild("BehaviourItems");
        Element behaviourElement = behavioursList.getChild("BehaviourItem");
        Element behaviourDescription = behaviourElement.getChild("Description");
        Element behaviourRequired = behaviourElement.getChild("Required");
        Element behaviourKind = behaviourElement.getChild("Kind");
        Element behaviourMax = behaviourElement.getChild("Max");
        Element behaviourCustom1 = behaviourElement.getChild("Customlabel1");
        Element behaviourCustom2 = behaviourElement.getChild("Customlabel2");
        Element behaviourRestriction = behaviourElement.getChild("Restriction");
        Element behaviourTemplateItemId = behaviourElement.getChild("TemplateItemID");
        Element behaviourExtendedDescription = behaviourElement.getChild("ExtendedDesc");
        Element behaviourPicklistValues = behaviourElement.getChild("PicklistValues");
        Element behaviourOrder = behaviourElement.getChild("Weigth");

        elementName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                template.setName(value);
            }
        });

        // The root Description text goes to the creator field, Language to the comment and Author
        // to the subtitle.
        elementDescription.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                template.setCreator(value);
            }
        });

        elementLanguage.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                template.setComment(value);
            }
        });

        elementAuthor.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                template.setSubtitle(value);
            }
        });

        elementLocked.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // Only the exact text 1 locks sections. 1 gives false, while 0, true or an empty
                // value all give true.
                template.setCanAddSections(value.equals("1") ? false : true);
            }
        });

        elementRequired.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // Only the exact text 1 marks the template required; any other text gives false.
                template.setRequired(value.equals("1") ? true : false);
            }
        });

        itemsList.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each InspectionItems block gets a fresh list, which its end listener hands to
                // the template.
                items = new ArrayList<EldanexFilter>();
            }
        });

        itemNode.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each item start replaces currentItem, so later end-text listeners write to the
                // newest item.
                currentItem = new EldanexFilter();
            }
        });

        elementTag.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentItem != null)
                    currentItem.setTitle(value);
            }
        });

        elementItemLocked.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // Same rule as the template: 1 means findings cannot be added.
                currentItem.setCanAddFindings(value.equals("1") ? false : true);
            }
        });

        elementItemRequired.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                currentItem.setRequired(value.equals("1") ? true : false);
            }
        });

        behavioursList.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each BehaviourItems block gets a new behaviour list, scoped to the enclosing
                // item.
                behaviours = new ArrayList<Eldanex>();
            }
        });

        behaviourElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentBehaviour = new Eldanex();
            }
        });

        behaviourDescription.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setQuestionText(value);
            }
        });

        behaviourRequired.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                currentBehaviour.setRequired(value.equals("1") ? true : false);
            }
        });

        behaviourKind.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setType(value);
            }
        });

        behaviourCustom1.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setLabelOne(value);
            }
        });

        behaviourCustom2.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setLabelTwo(value);
            }
        });

        behaviourTemplateItemId.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setTemplateItemId(value);
            }
        });

        behaviourRestriction.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // The type is read when Restriction ends, so Kind must come earlier within the
                // BehaviourItem. Only kinds 3, 4, 5, 6 and 11 keep the value. Example: Kind 4 then
                // Restriction 2.5 sets day to 2.5, while Kind 7 drops it.
                if (currentBehaviour != null && (currentBehaviour.getType().compareTo("3") == 0
                        || currentBehaviour.getType().compareTo("4") == 0
                        || currentBehaviour.getType().compareTo("5") == 0
                        || currentBehaviour.getType().compareTo("6") == 0
                        || currentBehaviour.getType().compareTo("11") == 0)) {
                    try {
                        // Text that is not a number is logged, and the day stays as it was.
                        currentBehaviour.setDay(Double.parseDouble(value));
                    } catch (Exception e) {
                        Log.e("ERROR numerico", value);
                    }
                }
            }
        });

        behaviourMax.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // Max is kept only for kinds 4, 6 and 11 and stored as the minute value, under the
                // same Kind-first order.
                if (currentBehaviour != null && (currentBehaviour.getType().compareTo("4") == 0
                        || currentBehaviour.getType().compareTo("11") == 0
                        || currentBehaviour.getType().compareTo("6") == 0))
                    try {
                        currentBehaviour.setMinute(Double.parseDouble(value));
                    } catch (Exception e) {
                        Log.e("ERROR numerico", value);
                    }
            }
        });

        behaviourExtendedDescription.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    currentBehaviour.setExtendedDescription(value);
            }
        });

        behaviourPicklistValues.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // The picklist shares the field with Customlabel2 and is kept only for Kind 10,
                // with the same Kind-first ordering rule.
                if (currentBehaviour != null && currentBehaviour.getType().compareTo("10") == 0)
                    currentBehaviour.setLabelTwo(value);
            }
        });

        behaviourOrder.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                if (currentBehaviour != null)
                    try {
                        // The Weigth text becomes the order. 3 gives 3, while 3.5 or an empty
                        // value fails the integer parse and is only logged.
                        currentBehaviour.setOrder(Integer.parseInt(value));
                    } catch (Exception e) {
                        Log.e("ERROR numerico", value);
                    }
            }
        });

        behaviourElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The behaviour is appended when its element closes, after all its fields are set.
                if (behaviours != null)
                    behaviours.add(currentBehaviour);
            }
        });

        behavioursList.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (currentItem != null) {
                    // The item takes the list itself. Clearing the field makes the next item's
                    // BehaviourItems start a new one.
                    currentItem.setResults(behaviours);
                    behaviours = null;
                }
            }
        });

        itemNode.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (items != null) {
                    // Adds the finished item, with its behaviours, to the current items list.
                    items.add(currentItem);
                }
            }
        });

        itemsList.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (template != null) {
                    // The template keeps the list. The field is cleared so a later InspectionItems
                    // block builds its own.
                    template.setRoutes(items);
                    items = null;
                }
            }
        });

        // Listeners run synchronously inside this call, so the template is fully built when it
        // returns.
        // The platform SAX parser, not android.util.Xml.parse: that one needs the native expat library, which the JVM test host lacks.
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Namespace awareness is on, so the handler receives the local names and namespace
            // URIs that the element paths are matched against.
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown as SAXException, one of the declared exceptions.
            throw new SAXException(e);
        }
        reader.setContentHandler(root.getContentHandler());
        InputSource source = new InputSource(openInputStream());
        // The byte stream is decoded as UTF-8.
        source.setEncoding("UTF-8");
        reader.parse(source);

        try {
            DbManager db = DbManager.getInstance();
            db.getSelf();
            String newId = TimestampIds.currentTimeId();
            // The id is assigned only after parsing completes, so a parse that throws stores
            // nothing.
            template.setEldanexId(newId);

            // If the template insert gives no positive id, items and behaviours are skipped, yet
            // the parsed template is still returned.
            if (saveTemplate(db, template)) {
                // The items field is reused here to walk the parsed routes.
                items = template.getRoutes();
                if (items != null) {
                    for (EldanexFilter item : items) {

                        item.setEldanexId(template.getEldanexId());
                        item.setItemId(TimestampIds.currentTimeId());
                        // Waits 100 ms before the next item, so the next currentTimeId call
                        // happens at a later time.
                        Thread.sleep(100);

                        saveItem(db, item);

                        behaviours = item.getResults();
                        if (behaviours != null) {
                            for (Eldanex behaviour : behaviours) {
                                // A behaviour links to its item through the item's id, so the
                                // id must be assigned above before this line runs.
                                behaviour.setSectionId(item.getItemId());
                                behaviour.setUuid(TimestampIds.currentTimeId());
                                // Each behaviour also waits 50 ms before the next id is taken.
                                Thread.sleep(50);

                                // A behaviour whose insert returns false does not stop the loop.
                                saveBehaviour(db, behaviour);
                            }
                        }
                    }
                }
            }

            db.doNothing();
        } catch (Exception ex) {
            // This also covers an InterruptedException from the pauses above.
            return null;
        }

        // Null when storing threw, so callers can tell a template that was not stored.
        return template;
    }
}
