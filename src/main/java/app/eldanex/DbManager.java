/*
 * Stores walkabout data in one SQLite database on the device: eldanex rows, the inspection items
 * under each, the behaviours under each item, and facility and risk source lookup tables. A single
 * shared DbManager holds the Application, a DbHelper and one writable database. init() sets all
 * three and release() clears them, and every query and write reaches the database through
 * getDatabase(), so init must run first. Saving runs from the top down: each level finds its row
 * by sync id or mints a new id, writes the row, then stamps that id on its children before saving
 * them. Reads rebuild objects from cursor columns by projection position, and the score and
 * counter methods add up behaviour rows joined through inspection items to their eldanex.
 */
package app.eldanex;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import app.core.TimestampIds;
import app.core.EldanexJson;
import app.core.EldanexStatus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
* SingleTone
* */
public class DbManager {
    /**
     * Built once when the class loads, so getInstance never returns null. The fields it holds stay
     * empty until init() fills them.
     */
    public static DbManager instance = new DbManager();

    /**
     * Always returns the same object created above; nothing is created lazily.
     */
    public static DbManager getInstance() {
        return instance;
    }

    /**
     * Non-null only between init() and release(). isInitialized() and open() treat it as the sign
     * that a helper exists.
     */
    public Application application;



    /**
     * Opens the "bradator" database at schema version 9. The framework calls onCreate for a new
     * file and onUpgrade for an older one, the first time a database is requested.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        /**
         * A null cursor factory means SQLite's default cursors are used. Raising the version
         * number from 9 is what makes the framework call onUpgrade on existing database files.
         */
        public DbHelper(Context context) {
            super(context, "bradator", null, 9);
        }

        /**
         * Builds the whole version 9 schema in one pass, so a fresh install never runs onUpgrade.
         * Any column added in onUpgrade must also be added here, or new and upgraded databases
         * will differ. Tables are linked only by matching id columns and have no foreign keys, so
         * deleting a parent row never removes or changes its children.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns marked not null without a default must be supplied on every insert.
            // insertEldanex puts each of them. If one of its getters returns null, the framework's
            // insert reports the failure by returning -1 rather than throwing.
            db.execSQL("Create table eldanex(id_eldanex VARCHAR(12) primary key ,id_sync VARCHAR(12) not null," +
                    "code_eldanex VARCHAR(16) not null ,name_eldanex VARCHAR(50) not null ," +
                    "description_eldanex VARCHAR(16) not null,id_company VARCHAR(12) not null," +
                    "text_company VARCHAR(50) not null,id_site VARCHAR(12) not null ,text_site VARCHAR(50) not null," +
                    "id_area VARCHAR(12) not null,text_area VARCHAR(50) not null,date_start_eldanex VARCHAR(16) not null," +
                    "date_end_eldanex VARCHAR(16) not null ,date_start_num_eldanex VARCHAR(12) not null," +
                    "date_end_num_eldanex VARCHAR(12) not null ,syncronized_eldanex VARCHAR(1) not null ," +
                    "require_signature VARCHAR(1) not null DEFAULT '0' ," +
                    "canadditems  INTEGER NOT NULL DEFAULT 1, " +
                    "status VARCHAR(2) not null ,signedby VARCHAR(12) not null DEFAULT ''," +
                    "fromsync INTEGER NOT NULL DEFAULT 0," +
                    "signature_eldanex VARCHAR(500) not null DEFAULT ''," +
                    "template_author VARCHAR(500) not null DEFAULT ''," +
                    "template_sector VARCHAR(500) not null DEFAULT ''," +
                    "template_subsector VARCHAR(500) not null DEFAULT ''," +
                    "template_language VARCHAR(500) not null DEFAULT ''," +
                    "template_password VARCHAR(500) not null DEFAULT ''," +
                     "author VARCHAR(500) not null DEFAULT ''," +
                    "lang VARCHAR(500) not null DEFAULT ''," +
                    "date_closed VARCHAR(50) not null ,isrequired VARCHAR(1) not null default 1);");
            // id_parent is the only nullable column here; it links facilities into a tree by
            // holding another row's id_facility.
            db.execSQL("Create table facility(id_facility VARCHAR(12) primary key,code_facility VARCHAR(16) not null ," +
                    "name_facility VARCHAR(50) not null ,type_facility VARCHAR(1) not null,id_parent VARCHAR(12));");
            // type_risk_source holds the ReportItem.ItemType text that insertRiskSource writes and
            // listRiskSourcesByType turns back into a constant with valueOf.
            db.execSQL("Create table risk_source(id_risk_source VARCHAR(12) primary key,type_risk_source VARCHAR(1) " +
                    "not null ,name_risk_source VARCHAR(50) not null);");

            // id_eldanex ties each item to its eldanex row. weight is nullable, and both item
            // readers and calculateScore treat a NULL weight as 1.
            db.execSQL("Create table inspection_item(id_inspection_item VARCHAR(12) primary key,id_sync VARCHAR(12) " +
                    "not null,id_eldanex VARCHAR(12) not null," +
                    "from_sync INTEGER NOT NULL DEFAULT 0," +
                    "canaddfindings INTEGER NOT NULL DEFAULT 1," +
                    "type_inspection_item VARCHAR(1) not null ,description_inspection_item VARCHAR(1000) " +
                    "not null,id_process VARCHAR(12) not null,text_process VARCHAR(50) not null," +
                    "id_place VARCHAR(50) not null ,text_place VARCHAR(50) not null," +
                    "id_equipment VARCHAR(50) not null,text_equipment VARCHAR(50) not null," +
                    "id_material VARCHAR(12) not null ,text_material VARCHAR(50) not null, weight REAL, isrequired VARCHAR(1) NOT NULL DEFAULT '1' );");
            // The three numeric values, questionid, the voice and second and third picture
            // columns, and weight accept NULL. This is why listBehaviours checks isNull before
            // reading several of them.
            db.execSQL("Create table behaviour(id_behaviour VARCHAR(12) primary key,id_sync VARCHAR(12)" +
                    " not null,id_inspection_item VARCHAR(12) not null,type_behaviour VARCHAR(1) not null ,"+
                    "from_template_behaviour INTEGER not null ,"+
                    "from_sync INTEGER not null DEFAULT 0,"+
                    "description_behaviour VARCHAR(1000) not null,"+
                    "comments_behaviour VARCHAR(1000) not null,"+
                    "picture_behaviour VARCHAR(500) not null,priority_behaviour VARCHAR(12) not null,original_picture_behaviour VARCHAR(500) not null," +
                    "layer_picture_behaviour VARCHAR(500) not null ,"+
                    "questiontype VARCHAR(2) not null  DEFAULT '1',"+
                    "stringvalue1 VARCHAR(128) not null DEFAULT '',"+
                    "stringvalue2 VARCHAR(128) not null  DEFAULT '',"+
                    "stringvalue3 VARCHAR(128) not null  DEFAULT '',"+
                    "numericvalue1 REAL ,"+
                    "numericvalue2 REAL ,"+
                    "numericvalue3 REAL ,"+
                    "questionid VARCHAR(12),"+
                    "voice_record_behaviour VARCHAR(1000),"+
                    "original_picture_behaviour2 VARCHAR(1000),"+
                    "layer_picture2_behaviour VARCHAR(1000),"+
                    "picture_behaviour2 VARCHAR(1000),"+
                    "original_picture_behaviour3 VARCHAR(1000),"+
                    "layer_picture3_behaviour VARCHAR(1000),"+
                    "picture_behaviour3 VARCHAR(1000) ," +
                    " weight INTEGER,"+
                    "extended_desc VARCHAR(1000) not null,isrequired VARCHAR(1) NOT NULL DEFAULT '1' );");
            // Holds named templates. Each template_section row points back to one through
            // id_html_template and carries a typed block of content.
            db.execSQL("Create table html_template(id_html_template  VARCHAR(12) primary key ,name_html_template  VARCHAR(50) not null);");
            // id_html_template is nullable here, so a section can exist without a template.
            db.execSQL("Create table template_section(id_template_section  VARCHAR(12) primary key ,id_html_template  VARCHAR(12)," +
                    "type_template_section  VARCHAR(50) not null,content_template_section VARCHAR(1000) not null);");
        }

        /**
         * Each block is guarded by a version range rather than one exact version, so a single call
         * runs every later block in order. Upgrading from 3 to 9, for example, runs the blocks for
         * 4, 5, 6, 7, 8 and 9. A new schema version needs a new block at the end, plus the same
         * change in onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only this first step tests for one exact old version. A version 1 file is the only
            // kind missing these three columns.
            if (oldVersion == 1 && newVersion >= 2) {
                db.execSQL("ALTER TABLE behaviour ADD COLUMN comments_behaviour VARCHAR(1000) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN priority_behaviour VARCHAR(12) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN from_template_behaviour INTEGER NOT NULL DEFAULT 0");
            }
            if (oldVersion <= 2 && newVersion >= 3) {
                db.execSQL("ALTER TABLE behaviour ADD COLUMN layer_picture_behaviour VARCHAR(500) NOT NULL DEFAULT ''");
            }
            // Existing eldanex rows get status 'D' through this default. onCreate declares the
            // same column with no default, so fresh inserts must supply a value.
            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE eldanex ADD COLUMN require_signature VARCHAR(1) NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE eldanex ADD COLUMN status VARCHAR(2) NOT NULL DEFAULT 'D'");
                db.execSQL("ALTER TABLE eldanex ADD COLUMN signedby VARCHAR(12) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE eldanex ADD COLUMN fromsync  INTEGER not null DEFAULT 0");
                db.execSQL("ALTER TABLE eldanex ADD COLUMN canadditems INTEGER not null DEFAULT 1");
                //Nuevos items inspectionitem
                db.execSQL("ALTER TABLE inspection_item ADD COLUMN from_sync  INTEGER not null DEFAULT 0");
                db.execSQL("ALTER TABLE inspection_item ADD COLUMN canaddfindings  INTEGER not null DEFAULT 1");
                // Behaviours gain the question type and answer value columns here. The numeric
                // values are nullable, so rows written before this version come back without them.
                db.execSQL("ALTER TABLE behaviour ADD COLUMN questiontype VARCHAR(2) NOT NULL DEFAULT '1'");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN stringvalue1 VARCHAR(128) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN stringvalue2 VARCHAR(128) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN stringvalue3 VARCHAR(128) NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN numericvalue1 REAL");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN numericvalue2 REAL");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN numericvalue3 REAL");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN from_sync  INTEGER not null DEFAULT 0");

            }
            if (oldVersion <= 4 && newVersion >= 5) {
                // questionid is nullable in both the upgrade and the fresh schema, so readers must
                // accept a missing value.
                db.execSQL("ALTER TABLE behaviour ADD COLUMN questionid VARCHAR(12) ");
            }
            // These columns are added nullable, while onCreate declares extended_desc and
            // date_closed as not null. An upgraded database can therefore hold NULL in them where
            // a fresh one cannot.
            if (oldVersion <= 5 && newVersion >= 6) {
                db.execSQL("ALTER TABLE behaviour ADD COLUMN original_picture_behaviour2 VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN layer_picture2_behaviour VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN picture_behaviour2 VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN original_picture_behaviour3 VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN layer_picture3_behaviour VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN picture_behaviour3 VARCHAR(1000) ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN weight INTEGER  ");
                db.execSQL("ALTER TABLE behaviour ADD COLUMN extended_desc VARCHAR(1000) ");
                db.execSQL("ALTER TABLE eldanex ADD COLUMN date_closed VARCHAR(50) ");
            }
            // From this version on, each ALTER runs in its own try block. If a column already
            // exists, SQLite throws, the error is swallowed, and the remaining columns are still
            // added. onCreate declares these columns with a different VARCHAR length, but SQLite
            // does not enforce VARCHAR lengths, so both paths accept the same values.
            if (oldVersion <= 6 && newVersion >= 7) {
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN template_author VARCHAR(100) NOT NULL DEFAULT ''");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN template_sector VARCHAR(100) NOT NULL DEFAULT ''");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN template_subsector VARCHAR(100) NOT NULL DEFAULT ''");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN template_language VARCHAR(100) NOT NULL DEFAULT ''");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN template_password VARCHAR(100) NOT NULL DEFAULT ''");
                } catch (SQLException ex) {
                }
            }
            // Same one-statement-per-try pattern. Existing items keep a NULL weight, which
            // listInspectionItems, getInspectionItem and calculateScore read as 1.
            if (oldVersion <= 7 && newVersion >= 8) {
                try {
                    db.execSQL("ALTER TABLE inspection_item ADD COLUMN weight  REAL ");
                } catch (SQLException ex) {
                }
                try {
                    // The '1' default makes every existing eldanex, item and behaviour read back
                    // as required after the upgrade.
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN isrequired   VARCHAR(1) NOT NULL DEFAULT '1' ");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE inspection_item ADD COLUMN isrequired   VARCHAR(1) NOT NULL DEFAULT '1' ");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE behaviour ADD COLUMN isrequired   VARCHAR(1) NOT NULL DEFAULT '1' ");
                } catch (SQLException ex) {
                }
            }
            // Existing rows get a single space as the default for author and lang. onCreate uses
            // an empty string instead, so code comparing these values with "" sees fresh and
            // upgraded rows differently.
            if (oldVersion <= 8 && newVersion >= 9) {

                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN author   VARCHAR(500) NOT NULL DEFAULT ' ' ");
                } catch (SQLException ex) {
                }
                try {
                    db.execSQL("ALTER TABLE eldanex ADD COLUMN lang   VARCHAR(500) NOT NULL DEFAULT ' ' ");
                } catch (SQLException ex) {
                }
            }

        }

        /**
         * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade. A file
         * marked with a higher version therefore opens with its schema left as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades are ignored.
        }
    }

    /**
     * Created by init() with the Application as context and closed by release(). open() asks it
     * for the database again.
     */
    public DbHelper helper;
    /**
     * The one connection every method uses through getDatabase(). It is null before init() and
     * after release().
     */
    public SQLiteDatabase database = null;


    /**
     * Returns this same object; on the shared instance that is the object getInstance() gives.
     */
    public DbManager getSelf() {
        return this;
    }

    /**
     * No fallback: before init() or after release() this returns null, and every data method then
     * fails with a NullPointerException on its first use.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Checks the application field, not whether the database is actually open.
     */
    public static boolean isInitialized() {
        return getInstance().application != null;
    }

    /**
     * Calling init again releases the previous helper first, so only one connection stays open.
     * The application must be set before the helper is built, because it becomes the helper's
     * context. getWritableDatabase runs onCreate or onUpgrade synchronously on the calling thread
     * the first time a file is opened.
     */
    public static void init(Application application) {
        if (getInstance().application != null) {
            release();
        }

        getInstance().application = application;

        getInstance().helper = new DbHelper(getInstance().application);
        getInstance().database = getInstance().helper.getWritableDatabase();
    }

    /**
     * Needs a prior init(). With no helper set, the first statement throws a NullPointerException.
     * The helper field keeps the closed helper until the next init replaces it.
     */
    public static void release() {
        // Closing the helper closes the connection it handed out, which is why the database field
        // is cleared right after.
        getInstance().helper.close();
        getInstance().database = null;
        getInstance().application = null;

    }

    // Intentionally empty.
    public void doNothing() {
    }

    // The one shared database stays open from init() until release(): open() reopens it only after a release,
    // close() leaves it open for the other users.
    public void open() {
        // Reopens only when the connection was cleared or closed and an application is still set.
        // release() clears the application, so after it this does nothing until init() runs again.
        if ((database == null || !database.isOpen()) && application != null) {
            database = helper.getWritableDatabase();
        }
    }

    public void close() {
    }


    /**
     * Returns the new row id, or -1 when the insert fails, for example on an id_facility already
     * in the table. The kind is stored as its toString() text, and the list methods read it back
     * with valueOf, so the two must agree.
     */
    public long insertFacility(EldanexGroup group) {
        ContentValues insertValues = new ContentValues();
        // code_facility stores getTitle(), and the list methods read it back into setTitle at the
        // same projection position.
        insertValues.put("id_facility", group.getId());
        insertValues.put("code_facility", group.getTitle());
        insertValues.put("name_facility", group.getName());
        insertValues.put("type_facility", group.getKind().toString());
        insertValues.put("id_parent", group.getParentId());

        // Insert the row.
        return getDatabase().insert("facility", null, insertValues);
    }

    /**
     * Rewrites every column except the key. The row is matched by getId(), and the call returns
     * the number of rows changed, so 0 means no row had that id.
     */
    public long updateFacility(EldanexGroup group) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("code_facility", group.getTitle());
        updateValues.put("name_facility", group.getName());
        updateValues.put("type_facility", group.getKind().toString());
        updateValues.put("id_parent", group.getParentId());

        //Which row to update, based on the ID
        String where = "id_facility = ?";
        // The key comes from getId(), so the object must already carry the id it was inserted
        // under.
        String[] whereArgs = {group.getId()};

        return getDatabase().update("facility", updateValues, where, whereArgs);
    }

    /**
     * Returns the number of rows removed, 0 or 1 since id_facility is the primary key. Child
     * facilities whose id_parent names this one keep that value.
     */
    public int deleteFacility(String facilityUuid) {
        String where = "id_facility = ?";
        String[] whereArgs = {facilityUuid};

        return getDatabase().delete("facility", where, whereArgs);
    }


    /**
     * The caller must have set getItemId() to the row id first; saveInspectionItem does this before
     * calling.
     */
    public long insertInspectionItem(EldanexFilter filter) {

        ContentValues insertValues = new ContentValues();
        // id_inspection_item is the primary key, so inserting an id that already exists makes this
        // return -1.
        insertValues.put("id_inspection_item", filter.getItemId());
        insertValues.put("id_sync", filter.getServerId());
        insertValues.put("id_eldanex", filter.getEldanexId());
        // Direction is stored as its toString() text and rebuilt with valueOf by both item
        // readers, so toString must return the constant's name.
        insertValues.put("type_inspection_item", filter.getDirection().toString());
        insertValues.put("description_inspection_item", filter.getTitle());
        insertValues.put("id_process", filter.getProcessCode());
        insertValues.put("text_process", filter.getProcessName());
        insertValues.put("id_place", filter.getPlaceCode());
        insertValues.put("text_place", filter.getPlaceName());
        insertValues.put("id_equipment", filter.getEquipmentCode());
        insertValues.put("text_equipment", filter.getEquipmentName());
        insertValues.put("id_material", filter.getMaterialCode());
        insertValues.put("text_material", filter.getMaterialName());
        // from_sync holds getActiveInt() and is read back through setActiveFlag. The column and
        // accessor names differ, so change both sides together.
        insertValues.put("from_sync", filter.getActiveInt());
        insertValues.put("canaddfindings", filter.getCanAddFindingsInt());
        insertValues.put("weight", filter.getWeight());
        // isrequired takes the flag as given. Readers treat only the text "1" as true and every
        // other value as false.
        insertValues.put("isrequired",filter.getRequiredFlag());

        return getDatabase().insert("inspection_item", null, insertValues);
    }


    /**
     * Rewrites every column except the key, matched by getItemId(). It returns the number of rows
     * changed, so 0 means no item had that id.
     */
    public long updateInspectionItem(EldanexFilter filter) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("id_sync", filter.getServerId());
        updateValues.put("id_eldanex", filter.getEldanexId());
        updateValues.put("type_inspection_item", filter.getDirection().toString());
        updateValues.put("description_inspection_item", filter.getTitle());
        updateValues.put("id_process", filter.getProcessCode());
        updateValues.put("text_process", filter.getProcessName());
        updateValues.put("id_place", filter.getPlaceCode());
        updateValues.put("text_place", filter.getPlaceName());
        updateValues.put("id_equipment", filter.getEquipmentCode());
        updateValues.put("text_equipment", filter.getEquipmentName());
        updateValues.put("id_material", filter.getMaterialCode());
        updateValues.put("text_material", filter.getMaterialName());
        updateValues.put("from_sync", filter.getActiveInt());
        updateValues.put("canaddfindings", filter.getCanAddFindingsInt());
        updateValues.put("weight", filter.getWeight());
        updateValues.put("isrequired",filter.getRequiredFlag());


        //Which row to update, based on the ID
        String where = "id_inspection_item = ?";
        String[] whereArgs = {filter.getItemId()};

        return getDatabase().update("inspection_item", updateValues, where, whereArgs);
    }

    /**
     * Returns the number of rows removed, at most 1. Behaviours pointing at this item id stay in
     * the behaviour table.
     */
    public int deleteInspectionItem(String inspectionItemUuid) {
        String where = "id_inspection_item = ?";
        String[] whereArgs = {inspectionItemUuid};

        return getDatabase().delete("inspection_item", where, whereArgs);
    }

    // Inserts or updates the inspection item, matched by its sync id, and then its behaviours.
    public final boolean saveInspectionItem(EldanexFilter filter) {
        // Matching is by sync id, not by the item's own id. An item whose server id is already
        // stored updates that row, even if getItemId() held some other value beforehand.
        String uuid = getInspectionItemIdBySync(filter.getServerId());
        boolean isNew;
        // The lookup returns the literal "" when no row matches. This reference comparison is true
        // for that literal, so the item goes to insert with a freshly minted id.
        if (uuid == "") {
            uuid = TimestampIds.newId();
            isNew = true;
        } else {
            isNew = false;
        }
        // The id is set on the item before the write, because insert and update both read it from
        // getItemId().
        filter.setItemId(uuid);
        if (isNew) {
            insertInspectionItem(filter);
        } else {
            updateInspectionItem(filter);
        }
        // Every behaviour is pointed at this item's id before it is saved, so a behaviour that
        // arrived under another item is moved to this one.
        for (Eldanex behaviour : filter.getBehaviours()) {
            behaviour.setSectionId(uuid);
            saveBehaviour(behaviour);
        }
        // Always true. The row counts and row ids returned by insert and update are not checked.
        return true;
    }

    // Swaps two inspection item ids through a temporary 'tmpid', also in the behaviours that point to them.
    public void swapInspectionItemIds(String firstId, String secondId) {
        // A direct rename would clash with the primary key on id_inspection_item, so the two ids
        // rotate through 'tmpid'. With first A and second B: A becomes tmpid, B becomes A, then
        // tmpid becomes B. No real row may already have the id 'tmpid'. Every SQLException is
        // swallowed and the transaction is still marked successful, so whichever steps worked are
        // committed together.
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        String sql = "UPDATE inspection_item SET id_inspection_item='tmpid' WHERE id_inspection_item=?";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{firstId});
        } catch (SQLException ex) {
        }
        // Behaviours are moved in step with their item at each stage, so after the rotation they
        // still follow the same item row.
        sql = "UPDATE behaviour SET id_inspection_item='tmpid' WHERE id_inspection_item=?";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{firstId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE inspection_item SET id_inspection_item=?   WHERE id_inspection_item=?";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{firstId, secondId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE behaviour SET id_inspection_item=?   WHERE id_inspection_item=?";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{firstId, secondId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE inspection_item SET id_inspection_item=? WHERE id_inspection_item='tmpid'";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{secondId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE behaviour SET id_inspection_item=? WHERE id_inspection_item='tmpid'";
        Log.e("Bradator", sql);
        try {
            db.execSQL(sql, new Object[]{secondId});
        } catch (SQLException ex) {
        }
        // Reached whatever happened above, since each execSQL failure was caught. endTransaction
        // then commits all the steps that succeeded.
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * New walkabouts are always stored with status OPEN, whatever getStatus() says; only
     * updateEldanex writes the object's status.
     */
    public long insertEldanex(Eldanex2 eldanex) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("id_eldanex", eldanex.getEldanexId());
        insertValues.put("id_sync", eldanex.getServerId());
        insertValues.put("code_eldanex", eldanex.getCode());
        insertValues.put("name_eldanex", eldanex.getName());
        insertValues.put("description_eldanex", eldanex.getCreator());
        insertValues.put("id_company", eldanex.getCompanyCode());
        insertValues.put("text_company", eldanex.getCompanyName());
        insertValues.put("id_site", eldanex.getSiteCode());
        insertValues.put("text_site", eldanex.getSiteName());
        insertValues.put("id_area", eldanex.getAreaCode());
        insertValues.put("text_area", eldanex.getAreaName());
        // Start columns take the actual getters and end columns the start getters; reads reverse
        // this the same way, so a round trip keeps each value in place.
        insertValues.put("date_start_eldanex", eldanex.getActualDateText());
        insertValues.put("date_end_eldanex", eldanex.getStartDateText());
        insertValues.put("date_start_num_eldanex", eldanex.getActualTime());
        insertValues.put("date_end_num_eldanex", eldanex.getStartTime());
        insertValues.put("syncronized_eldanex", EldanexStatus.OPEN.toString());
        insertValues.put("signature_eldanex", eldanex.getSignaturePath());
        // require_signature gets getServerInspectionFlag(). Readers map "1" to
        // setServerInspection(true) and anything else to false.
        insertValues.put("require_signature", eldanex.getServerInspectionFlag());
        // The status column receives getKind(), fromsync getFavoriteFlag(), canadditems
        // getCanAddSectionsFlag() and date_closed getTag(). The read methods use the matching
        // setters at the same projection positions, so renaming either side means changing both.
        insertValues.put("status", eldanex.getKind());
        insertValues.put("signedby", eldanex.getSignedBy());
        insertValues.put("fromsync", eldanex.getFavoriteFlag());
        insertValues.put("canadditems", eldanex.getCanAddSectionsFlag());
        insertValues.put("date_closed", eldanex.getTag());
        insertValues.put("isrequired",eldanex.getRequiredFlag());
        // author holds getSubtitle() and lang holds getComment(); listWalkabouts and getEldanex
        // read them back through setSubtitle and setComment.
        insertValues.put("author",eldanex.getSubtitle());
        insertValues.put("lang",eldanex.getComment());

        // Insert the row.
        return getDatabase().insert("eldanex", null, insertValues);
    }

    /**
     * Unlike insert, this writes getStatus() into syncronized_eldanex, so the scores and
     * counters below see the current status.
     */
    public long updateEldanex(Eldanex2 eldanex) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("id_sync", eldanex.getServerId());
        updateValues.put("code_eldanex", eldanex.getCode());
        updateValues.put("name_eldanex", eldanex.getName());
        updateValues.put("description_eldanex", eldanex.getCreator());
        updateValues.put("id_company", eldanex.getCompanyCode());
        updateValues.put("text_company", eldanex.getCompanyName());
        updateValues.put("id_site", eldanex.getSiteCode());
        updateValues.put("text_site", eldanex.getSiteName());
        updateValues.put("id_area", eldanex.getAreaCode());
        updateValues.put("text_area", eldanex.getAreaName());
        updateValues.put("date_start_eldanex", eldanex.getActualDateText());
        updateValues.put("date_end_eldanex", eldanex.getStartDateText());
        updateValues.put("date_start_num_eldanex", eldanex.getActualTime());
        updateValues.put("date_end_num_eldanex", eldanex.getStartTime());
        updateValues.put("syncronized_eldanex", eldanex.getStatus().toString());
        updateValues.put("signature_eldanex", eldanex.getSignaturePath());
        updateValues.put("require_signature", eldanex.getServerInspectionFlag());
        updateValues.put("status", eldanex.getKind());
        updateValues.put("signedby", eldanex.getSignedBy());
        updateValues.put("fromsync", eldanex.getFavoriteFlag());
        updateValues.put("canadditems", eldanex.getCanAddSectionsFlag());
        updateValues.put("date_closed", eldanex.getTag());
        updateValues.put("isrequired",eldanex.getRequiredFlag());
        updateValues.put("author",eldanex.getSubtitle());
        updateValues.put("lang",eldanex.getComment());

        //Which row to update, based on the ID
        String where = "id_eldanex = ?";
        // The key is getEldanexId(). saveEldanex sets it before calling, so a direct caller must
        // set it too; 0 rows changed means no row had that id.
        String[] whereArgs = {eldanex.getEldanexId()};

        return getDatabase().update("eldanex", updateValues, where, whereArgs);
    }

    /**
     * Only the eldanex row is removed; its inspection items and behaviours stay in their tables.
     */
    public int deleteEldanex(String eldanexUuid) {
        // Returns 0 or 1, since id_eldanex is the primary key.
        String where = "id_eldanex = ?";
        String[] whereArgs = {eldanexUuid};

        return getDatabase().delete("eldanex", where, whereArgs);
    }

    // Inserts or updates the eldanex, matched by its sync id, and then its inspection items.
    public boolean saveEldanex(Eldanex2 eldanex) {
        // The eldanex is matched by its sync id, stored in id_sync through getServerId(). A
        // new one gets a fresh id and is inserted; an existing one keeps its id and is updated.
        String uuid = getEldanexIdBySync(eldanex.getServerId());
        boolean isNew;
        // Same reference check against the "" literal that getEldanexIdBySync returns when nothing
        // matches.
        if (uuid == "") {
            uuid = TimestampIds.newId();
            isNew = true;
        } else {
            isNew = false;
        }
        // Set before the write because both insertEldanex and updateEldanex read the key from
        // getEldanexId().
        eldanex.setEldanexId(uuid);
        if (isNew) {
            insertEldanex(eldanex);
        } else {
            updateEldanex(eldanex);
        }
        // Each inspection item is given this eldanex's id before saving, which in turn re-points
        // its behaviours, so the whole tree is written under consistent ids.
        for (EldanexFilter filter : eldanex.getInspectionItems()) {
            // Each item gets this eldanex's id before saving, so items that arrived under another
            // eldanex id are moved under this one.
            filter.setEldanexId(uuid);
            saveInspectionItem(filter);
        }
        // Always true. Neither the eldanex write nor any item write is checked.
        return true;
    }

    /**
     * A eldanex counts as a template when a row with this sync id has id_site 'TEMPLATE'. It is
     * false when no such row exists.
     */
    public boolean isTemplate(String syncid) {
        // COUNT always returns exactly one row, so moveToFirst succeeds whenever the query runs.
        // The result is simply whether that count is above 0.
        Cursor cursor = getDatabase().rawQuery("SELECT COUNT(1) FROM eldanex AS w where w.id_sync = ? and w.id_site='TEMPLATE'", new String[]{syncid});
        boolean res = false;
        if (cursor.moveToFirst()) {
            int total = cursor.getInt(0);
            if(total>0){
                res = true;
            }
        }
        return res;
    }

    // Percentage of the eldanex's behaviours whose type is not 'B'; 100 when there are none.
    public int getEldanexScore(String eldanex) {
        // Counts only eldanex rows whose syncronized_eldanex is 'O', and only behaviours with the
        // listed question types. Any other eldanex, or one with no such behaviours, returns the
        // starting 100. Rows come one per behaviour type: a 'B' row of 2 and a 'G' row of 6 give
        // 6*100/8 = 75. Integer division truncates, so 2 non-'B' out of 3 gives 66.
        int ret = 100;
        String query ="SELECT COUNT(1),w.id_eldanex,b.type_behaviour FROM (eldanex AS w " +
                " INNER JOIN inspection_item AS ii ON (w.id_eldanex=ii.id_eldanex)) " +
                "      INNER JOIN  behaviour AS b ON(b.id_inspection_item=ii.id_inspection_item)  " +
                "      where w.syncronized_eldanex='O' AND w.id_eldanex = ? and b.questiontype in ('1','2','3','4','5','8','9','10','11') " +
                "      GROUP BY w.id_eldanex,b.type_behaviour  ORDER BY w.id_eldanex,b.type_behaviour";
        Cursor cursor = getDatabase().rawQuery(query, new String[]{eldanex});
        if (cursor.moveToFirst()) {
            int curWalkTot=0;
            int curWalkTotOk=0;
            do {
                String curstatus2 = cursor.getString(cursor.getColumnIndex("type_behaviour"));
                int quantity = cursor.getInt(0);
                if (curstatus2.compareTo("B") != 0) {
                    curWalkTotOk = curWalkTotOk + quantity;
                }
                curWalkTot = curWalkTot + quantity;
            } while (cursor.moveToNext());
            // Every grouped COUNT is at least 1, so a returned row always makes the total
            // positive; this check keeps the division safe either way.
            if(curWalkTot!=0){
                ret = (curWalkTotOk * 100) / curWalkTot;
            }
        }
        return ret;
    }

    // Percentage of the inspection item's behaviours whose type is not 'B'; 100 when there are none.
    public int getInspectionItemScore(String inspectionItem) {
        // Same filter as getEldanexScore, but narrowed to a single inspection item.
        int ret = 100;
        String query ="SELECT COUNT(1),w.id_eldanex,b.type_behaviour FROM (eldanex AS w " +
                " INNER JOIN inspection_item AS ii ON (w.id_eldanex=ii.id_eldanex)) " +
                "      INNER JOIN  behaviour AS b ON(b.id_inspection_item=ii.id_inspection_item)  " +
                "      where w.syncronized_eldanex='O' AND ii.id_inspection_item = ? and b.questiontype in ('1','2','3','4','5','8','9','10','11') " +
                "      GROUP BY w.id_eldanex,b.type_behaviour  ORDER BY w.id_eldanex,b.type_behaviour";
        Cursor cursor = getDatabase().rawQuery(query, new String[]{inspectionItem});
        if (cursor.moveToFirst()) {
            int curItemTot=0;
            int curItemTotOk=0;
            do {
                String curstatus2 = cursor.getString(cursor.getColumnIndex("type_behaviour"));
                int quantity = cursor.getInt(0);
                if (curstatus2.compareTo("B") != 0) {
                    curItemTotOk = curItemTotOk + quantity;
                }
                curItemTot = curItemTot + quantity;
            } while (cursor.moveToNext());
            // The non-'B' count never exceeds the total, so unequal values imply a positive total
            // and the division cannot be by zero. When the two are equal the result would be 100,
            // so the division is skipped.
            if (curItemTotOk != curItemTot) {
                ret = (curItemTotOk * 100) / curItemTot;
            }
        }
        return ret;
    }



    /**
     * Fills the caller's map in place. It writes one entry per stored syncronized_eldanex value
     * with its count, "all" with their sum, "CI" with the number of 'O' eldanex whose counted
     * behaviours are all non-'B', and "totales". Templates are left out of both queries. Keys
     * already in the map are overwritten but never removed, so a status with no rows keeps
     * whatever value the caller had there.
     */
    public void countWalkabouts(Map<String, Integer> result) {
        int totales = 0;
        SQLiteDatabase db = getDatabase();
        // Status texts are grouped exactly as stored, so each distinct value becomes its own map
        // key.
        String query = "SELECT COUNT(1),syncronized_eldanex FROM eldanex where id_site !='TEMPLATE' GROUP BY syncronized_eldanex";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String status = cursor.getString(cursor.getColumnIndex("syncronized_eldanex"));
                int quantity = cursor.getInt(0);
                totales = totales + quantity;
                // The message is folded into the log tag, leaving the message itself a single
                // space.
                Log.d("--status " + status + "--- " + quantity, " ");
                result.put(status, quantity);
            } while (cursor.moveToNext());
        }
        // Written even when no non-template rows exist, as 0.
        result.put("all", totales);
        // Rows come sorted by eldanex id, so all rows of one eldanex are adjacent. The loop
        // relies on that to detect where each eldanex's group ends.
        query = "SELECT COUNT(1),w.id_eldanex,b.type_behaviour FROM (eldanex AS w " +
                " INNER JOIN inspection_item AS ii ON (w.id_eldanex=ii.id_eldanex)) " +
                "      INNER JOIN  behaviour AS b ON(b.id_inspection_item=ii.id_inspection_item)  " +
                "      where w.syncronized_eldanex='O' AND w.id_site !='TEMPLATE' and b.questiontype in ('1','2','3','4','5','8','9','10','11') " +
                "      GROUP BY w.id_eldanex,b.type_behaviour  ORDER BY w.id_eldanex,b.type_behaviour";
        // One row per eldanex and behaviour type. The filters match getEldanexScore, plus the
        // exclusion of templates.
        cursor = db.rawQuery(query, null);
        int curTotOk = 0;
        if (cursor.moveToFirst()) {
            // Starts empty so the first row opens a group without closing a previous one. This
            // relies on no real eldanex id being empty.
            String curwalk = "";
            int curWalkTotOk=0;
            int curWalkTot=0;

            do {

                String eldanexId = cursor.getString(cursor.getColumnIndex("id_eldanex"));
                if (eldanexId.compareTo(curwalk) != 0) {
                    // A eldanex is added to "CI" when its group ends with every counted
                    // behaviour being non-'B'.
                    if (!curwalk.isEmpty()) {
                        Log.d("--walk-- " + curWalkTotOk + " de  " + curWalkTot, " ");
                        if (curWalkTotOk == curWalkTot) {
                            curTotOk++;
                        }
                    }
                    curwalk = eldanexId;
                    curWalkTotOk = 0;
                    curWalkTot = 0;
                }
                String curstatus2 = cursor.getString(cursor.getColumnIndex("type_behaviour"));
                int quantity = cursor.getInt(0);
                if (curstatus2.compareTo("B") != 0) {
                    curWalkTotOk = curWalkTotOk + quantity;
                }
                curWalkTot = curWalkTot + quantity;
                String status = eldanexId + " " + curstatus2;
                Log.d("--walk-- " + status + "--- " + quantity, " ");
                // Overwritten on every row, so after the loop "totales" holds the count of the
                // last row read, not a sum.
                result.put("totales", quantity);
            } while (cursor.moveToNext());
            // The loop closes a group only when the id changes, so the last eldanex is closed
            // here. Example: rows (e1, B, 1), (e1, G, 3), (e2, G, 2) leave e1 at 3 of 4, which is
            // not counted. e2 at 2 of 2 is counted here, giving CI = 1.
            if (!curwalk.isEmpty()) {

                Log.d("--walk-- " + curWalkTotOk + " de  " + curWalkTot, " ");
                if (curWalkTotOk == curWalkTot) {
                    curTotOk++;
                }
            }
            // "CI" is written only when the join returns rows. A eldanex without counted
            // behaviours never enters the join, so it never adds to "CI".
            result.put("CI", curTotOk);

        }

    }

    /**
     * sortedby must not be null. An empty string sorts by name, ignoring case; anything else is
     * passed as the raw ORDER BY clause. A null or empty site lists every eldanex except
     * templates.
     */
    public ArrayList<Eldanex2> listWalkabouts(Activity activity, String site, String sortedby) {
        ArrayList<Eldanex2> walkList = new ArrayList<Eldanex2>();
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_eldanex",
                        "id_sync",
                        "code_eldanex",
                        "name_eldanex",
                        "description_eldanex",
                        "id_company",
                        "text_company",
                        "id_site",
                        "text_site",
                        "id_area",
                        "text_area",
                        "date_start_eldanex",
                        "date_end_eldanex",
                        "date_start_num_eldanex",
                        "date_end_num_eldanex",
                        "syncronized_eldanex",
                        "signature_eldanex",
                        "require_signature",
                        "status",
                        "signedby",
                        "fromsync",
                        "canadditems",
                        "date_closed",
                        "isrequired",
                        "author",
                        "lang"
                };

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        // A given site narrows the list to that id_site, and passing 'TEMPLATE' returns the
        // templates. With no site, templates are excluded.
        if (site != null && !site.equals("")) {
            String selection = "id_site = ?";
            String[] selectionArgs = {site};

            if (sortedby.isEmpty()) {
                cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, "name_eldanex  COLLATE NOCASE");
            } else {
                cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, sortedby);
            }
        } else {
            // Without a site, every eldanex except the templates
            String selection = "id_site != ?";
            String[] selectionArgs = {"TEMPLATE"};

            if (sortedby.isEmpty()) {
                cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, "name_eldanex  COLLATE NOCASE");
            } else {
                cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, sortedby);
            }
        }
        if (cursor != null) {
            if (activity != null) {
                // Ties the cursor to the activity's lifecycle. It is handed back with
                // stopManagingCursor before the explicit close, so the activity is not left
                // holding a closed cursor.
                activity.startManagingCursor(cursor);
            }
            // Each column index follows the projection array above. Adding or reordering a column
            // there means shifting every index below.
            while (cursor.moveToNext()) {
                Eldanex2 thatwalkabout = new Eldanex2();
                thatwalkabout.setEldanexId(cursor.getString(0));
                thatwalkabout.setServerId(cursor.getString(1));
                thatwalkabout.setCode(cursor.getString(2));
                thatwalkabout.setName(cursor.getString(3));
                thatwalkabout.setCreator(cursor.getString(4));
                thatwalkabout.setCompanyCode(cursor.getString(5));
                thatwalkabout.setCompanyName(cursor.getString(6));
                thatwalkabout.setSiteCode(cursor.getString(7));
                thatwalkabout.setSiteName(cursor.getString(8));
                thatwalkabout.setAreaCode(cursor.getString(9));
                thatwalkabout.setAreaName(cursor.getString(10));
                thatwalkabout.setActualDateText(cursor.getString(11));
                thatwalkabout.setStartDateText(cursor.getString(12));
                thatwalkabout.setActualTime(cursor.getString(13));
                thatwalkabout.setStartTime(cursor.getString(14));
                // valueOf throws IllegalArgumentException when the stored status is not the exact
                // name of a EldanexStatus constant.
                thatwalkabout.setStatus(EldanexStatus.valueOf(cursor.getString(15)));
                thatwalkabout.setSignaturePath(cursor.getString(16));
                String tmper = cursor.getString(17);
                // require_signature is not null in both schema paths, so the comparison never sees
                // null. "1" maps to true; any other text, including "0", maps to false.
                if (tmper.compareTo("1") == 0) {
                    thatwalkabout.setServerInspection(true);

                } else {
                    thatwalkabout.setServerInspection(false);
                }
                thatwalkabout.setKind(cursor.getString(18));
                thatwalkabout.setSignedBy(cursor.getString(19));
                // fromsync and canadditems are INTEGER columns, read with getInt and passed to the
                // object's int-taking setters.
                thatwalkabout.setFavoriteFromInt(cursor.getInt(20));
                thatwalkabout.setCanAddSectionsFromInt(cursor.getInt(21));
                thatwalkabout.setTag(cursor.getString(22));
                tmper = cursor.getString(23);
                // isrequired is not null with default '1' in both schema paths, so this read
                // always has text to compare.
                if (tmper.compareTo("1") == 0) {
                    thatwalkabout.setRequired(true);
                } else {
                    thatwalkabout.setRequired(false);
                }
                // On upgraded databases these may hold the single-space default rather than an
                // empty string.
                thatwalkabout.setSubtitle(cursor.getString(24));
                thatwalkabout.setComment(cursor.getString(25));


                walkList.add(thatwalkabout);
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return walkList;
    }

    /**
     * Returns null when no row has this id. Since id_eldanex is the primary key, at most one row
     * can match.
     */
    public Eldanex2 getEldanex(Activity activity, String uuid) {
        Eldanex2 currentEldanex = null;
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_eldanex",
                        "id_sync",
                        "code_eldanex",
                        "name_eldanex",
                        "description_eldanex",
                        "id_company",
                        "text_company",
                        "id_site",
                        "text_site",
                        "id_area",
                        "text_area",
                        "date_start_eldanex",
                        "date_end_eldanex",
                        "date_start_num_eldanex",
                        "date_end_num_eldanex",
                        "syncronized_eldanex",
                        "signature_eldanex",
                        "require_signature",
                        "status",
                        "signedby",
                        "fromsync",
                        "canadditems",
                        "date_closed",
                        "isrequired",
                        "author",
                        "lang"
                };

        SQLiteDatabase db = getDatabase();

        String selection = "id_eldanex = ?";
        String[] selectionArgs = {uuid};
        // Matches on the primary key, so the loop below runs at most once and the last assignment
        // is the only one.
        Cursor cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                currentEldanex = new Eldanex2();
                // The Order of the labels returned maters !
                currentEldanex.setEldanexId(cursor.getString(0));
                currentEldanex.setServerId(cursor.getString(1));
                currentEldanex.setCode(cursor.getString(2));
                currentEldanex.setName(cursor.getString(3));
                currentEldanex.setCreator(cursor.getString(4));
                currentEldanex.setCompanyCode(cursor.getString(5));
                currentEldanex.setCompanyName(cursor.getString(6));
                currentEldanex.setSiteCode(cursor.getString(7));
                currentEldanex.setSiteName(cursor.getString(8));
                currentEldanex.setAreaCode(cursor.getString(9));
                currentEldanex.setAreaName(cursor.getString(10));
                currentEldanex.setActualDateText(cursor.getString(11));
                currentEldanex.setStartDateText(cursor.getString(12));
                currentEldanex.setActualTime(cursor.getString(13));
                currentEldanex.setStartTime(cursor.getString(14));
                // valueOf throws IllegalArgumentException when the stored text is not a constant
                // name, as in listWalkabouts.
                currentEldanex.setStatus(EldanexStatus.valueOf(cursor.getString(15)));
                currentEldanex.setSignaturePath(cursor.getString(16));
                String tmper = cursor.getString(17);


                if (tmper.compareTo("1") == 0) {
                    currentEldanex.setServerInspection(true);
                } else {
                    currentEldanex.setServerInspection(false);
                }
                currentEldanex.setKind(cursor.getString(18));
                currentEldanex.setSignedBy(cursor.getString(19));
                currentEldanex.setFavoriteFromInt(cursor.getInt(20));
                currentEldanex.setCanAddSectionsFromInt(cursor.getInt(21));
                currentEldanex.setTag(cursor.getString(22));
                tmper = cursor.getString(23);
                if (tmper.compareTo("1") == 0) {
                    currentEldanex.setRequired(true);
                } else {
                    currentEldanex.setRequired(false);
                }
                currentEldanex.setSubtitle(cursor.getString(24));
                currentEldanex.setComment(cursor.getString(25));
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return currentEldanex;
    }

    public ArrayList<EldanexFilter> listInspectionItems(Activity activity, String eldanexUuid) {
        ArrayList<EldanexFilter> itemList = new ArrayList<EldanexFilter>();
        // Only SQLException is caught, and then the list built so far is returned, possibly
        // partial or empty. An IllegalArgumentException from a valueOf below is not caught and
        // reaches the caller.
        try {
            // Specifies the array of String of columns you want to query.
            String[] projection =
                    new String[]{
                            "id_inspection_item",
                            "id_sync",
                            "id_eldanex",
                            "type_inspection_item",
                            "description_inspection_item",
                            "id_process",
                            "text_process",
                            "id_place",
                            "text_place",
                            "id_equipment",
                            "text_equipment",
                            "id_material",
                            "text_material",
                            "from_sync",
                            "canaddfindings",
                            "weight",
                            "isrequired"

                    };

            SQLiteDatabase db = getDatabase();
            Cursor cursor = null;
            String selection = "id_eldanex = ?";
            String[] selectionArgs = {eldanexUuid};  // Matches the inspection items of this eldanex

            // Items come back ordered by their id, ignoring case. swapInspectionItemIds exchanges
            // two ids, which exchanges the items' positions in this list.
            cursor = db.query("inspection_item", projection, selection, selectionArgs, null, null, "id_inspection_item  COLLATE NOCASE");

            if (cursor != null) {
                if (activity != null) {
                    activity.startManagingCursor(cursor);

                }
                while (cursor.moveToNext()) {
                    EldanexFilter thisfilter = new EldanexFilter();
                    thisfilter.setItemId(cursor.getString(0));
                    thisfilter.setServerId(cursor.getString(1));
                    thisfilter.setEldanexId(cursor.getString(2));
                    // valueOf throws when type_inspection_item is not exactly the name of a
                    // Direction constant.
                    thisfilter.setDirection(EldanexFilter.Direction.valueOf(cursor.getString(3)));
                    thisfilter.setTitle(cursor.getString(4));
                    thisfilter.setProcessCode(cursor.getString(5));
                    thisfilter.setProcessName(cursor.getString(6));
                    thisfilter.setPlaceCode(cursor.getString(7));
                    thisfilter.setPlaceName(cursor.getString(8));
                    thisfilter.setEquipmentCode(cursor.getString(9));
                    thisfilter.setEquipmentName(cursor.getString(10));
                    thisfilter.setMaterialCode(cursor.getString(11));
                    thisfilter.setMaterialName(cursor.getString(12));
                    // from_sync and canaddfindings come back as ints, matching getActiveInt() and
                    // getCanAddFindingsInt() on the write side.
                    thisfilter.setActiveFlag(cursor.getInt(13));
                    thisfilter.setCanAddFindingsFlag(cursor.getInt(14));
                    // A NULL weight, as on rows upgraded from before version 8, is read as a weight
                    // of 1 so it does not zero out scores.
                    if (cursor.isNull(15)) {
                        thisfilter.setWeight(1);
                    } else {
                        thisfilter.setWeight(cursor.getDouble(15));
                    }
                    // A NULL isrequired leaves the required flag at the object's own default.
                    if (!cursor.isNull(16)) {
                        String tmper = cursor.getString(16);

                        if (tmper.compareTo("1") == 0) {
                            thisfilter.setRequired(true);
                        } else {
                            thisfilter.setRequired(false);
                        }
                    }


                    itemList.add(thisfilter);
                }
                if (activity != null) {
                    activity.stopManagingCursor(cursor);
                }
                cursor.close();
            }
        } catch (SQLException ex) {
        }
        return itemList;
    }

    /**
     * Returns the id of the item with this sync id. The result is "" when none exists, and the
     * last row read wins when several share it.
     */
    public String getInspectionItemIdBySync(String syncid) {
        //return the uuid for a sync id
        String uuid = "";
        String[] projection =
                new String[]{
                        "id_inspection_item",
                        "id_sync"
                };

        String selection = "id_sync = ?";
        String[] selectionArgs = {syncid};  // search for the sync value in the db
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.query("inspection_item", projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            // The query has no ORDER BY, so with duplicate sync ids the row that wins depends on
            // SQLite's scan order.
            while (cursor.moveToNext()) {
                uuid = cursor.getString(0);
            }
            cursor.close();
        }
        return uuid;
    }

    public EldanexFilter getInspectionItem(Activity activity, String uuid) {
        EldanexFilter currentInspectinItem = null;
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_inspection_item",
                        "id_sync",
                        "id_eldanex",
                        "type_inspection_item",
                        "description_inspection_item",
                        "id_process",
                        "text_process",
                        "id_place",
                        "text_place",
                        "id_equipment",
                        "text_equipment",
                        "id_material",
                        "text_material",
                        "from_sync",
                        "canaddfindings",
                        "weight",
                        "isrequired"
                };

        SQLiteDatabase db = getDatabase();

        String selection = "id_inspection_item = ?";
        String[] selectionArgs = {uuid};
        // Matches on the primary key, so at most one item is built; null comes back when no row
        // matches.
        Cursor cursor = db.query("inspection_item", projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                currentInspectinItem = new EldanexFilter();
                // The Order of the labels returned maters !
                currentInspectinItem.setItemId(cursor.getString(0));
                currentInspectinItem.setServerId(cursor.getString(1));
                currentInspectinItem.setEldanexId(cursor.getString(2));
                currentInspectinItem.setDirection(EldanexFilter.Direction.valueOf(cursor.getString(3)));
                currentInspectinItem.setTitle(cursor.getString(4));
                currentInspectinItem.setProcessCode(cursor.getString(5));
                currentInspectinItem.setProcessName(cursor.getString(6));
                currentInspectinItem.setPlaceCode(cursor.getString(7));
                currentInspectinItem.setPlaceName(cursor.getString(8));
                currentInspectinItem.setEquipmentCode(cursor.getString(9));
                currentInspectinItem.setEquipmentName(cursor.getString(10));
                currentInspectinItem.setMaterialCode(cursor.getString(11));
                currentInspectinItem.setMaterialName(cursor.getString(12));
                currentInspectinItem.setActiveFlag(cursor.getInt(13));
                currentInspectinItem.setCanAddFindingsFlag(cursor.getInt(14));
                // Same NULL handling as listInspectionItems: a missing weight reads as 1, and a
                // NULL isrequired leaves the object's own default.
                if (cursor.isNull(15)) {
                    currentInspectinItem.setWeight(1);
                } else {
                    currentInspectinItem.setWeight(cursor.getDouble(15));
                }
                if (!cursor.isNull(16)) {
                    String tmper = cursor.getString(16);

                    if (tmper.compareTo("1") == 0) {
                        currentInspectinItem.setRequired(true);
                    } else {
                        currentInspectinItem.setRequired(false);
                    }
                }
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return currentInspectinItem;
    }

    public ArrayList<EldanexGroup> listFacilitiesByParent(Activity activity, EldanexGroup.Kind kind, String parentId) {
        ArrayList<EldanexGroup> facilityList = new ArrayList<EldanexGroup>();
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_facility",
                        "code_facility",
                        "name_facility",
                        "type_facility",
                        "id_parent"
                };

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        // A non-null kind only switches the parent filter on; its value is not part of this query,
        // which matches id_parent alone. SQL equality never matches NULL, so facilities with no
        // parent cannot be found this way. With a null kind every facility is returned, unsorted.
        if (kind != null) {
            String selection = "id_parent = ?";
            String[] selectionArgs = {parentId};

            // Sorted with SQLite's default binary collation, so for ASCII names upper-case letters
            // sort before lower-case ones.
            cursor = db.query("facility", projection, selection, selectionArgs, null, null, "name_facility");
        } else {

            //Get all facilities
            cursor = db.query("facility", projection, null, null, null, null, null);
        }
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                EldanexGroup thatfacility = new EldanexGroup();
                thatfacility.setId(cursor.getString(0));
                thatfacility.setTitle(cursor.getString(1));
                thatfacility.setName(cursor.getString(2));
                // valueOf throws when type_facility is not the exact name of a EldanexGroup.Kind
                // constant.
                thatfacility.setKind(EldanexGroup.Kind.valueOf(cursor.getString(3)));
                thatfacility.setParentId(cursor.getString(4));
                facilityList.add(thatfacility);
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return facilityList;
    }

    /**
     * Lists facilities of one kind, sorted by name, or every facility unsorted when kind is null.
     */
    public ArrayList<EldanexGroup> listFacilitiesByType(Activity activity, EldanexGroup.Kind kind) {
        ArrayList<EldanexGroup> facilityList = new ArrayList<EldanexGroup>();
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_facility",
                        "code_facility",
                        "name_facility",
                        "type_facility",
                        "id_parent"
                };

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;

        // The kind is matched by its toString() text, the same form insertFacility stores.
        if (kind != null) {
            String selection = "type_facility = ?";
            String[] selectionArgs = {kind.toString()};

            cursor = db.query("facility", projection, selection, selectionArgs, null, null, "name_facility");
        } else {

            //Get all facilities
            cursor = db.query("facility", projection, null, null, null, null, null);
        }
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                EldanexGroup thatfacility = new EldanexGroup();
                thatfacility.setId(cursor.getString(0));
                thatfacility.setTitle(cursor.getString(1));
                thatfacility.setName(cursor.getString(2));
                thatfacility.setKind(EldanexGroup.Kind.valueOf(cursor.getString(3)));
                thatfacility.setParentId(cursor.getString(4));

                facilityList.add(thatfacility);
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return facilityList;
    }

    /**
     * Lists risk sources of one type, or all of them when type is null. There is no ORDER BY in
     * either case, so the order is whatever SQLite returns.
     */
    public ArrayList<ReportItem> listRiskSourcesByType(Activity activity, ReportItem.ItemType type) {
        ArrayList<ReportItem> riskList = new ArrayList<ReportItem>();
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_risk_source",
                        "type_risk_source",
                        "name_risk_source"
                };

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        if (type != null) {
            String selection = "type_risk_source = ?";
            String[] selectionArgs = {type.toString()};

            cursor = db.query("risk_source", projection, selection, selectionArgs, null, null, null);
        } else {

            cursor = db.query("risk_source", projection, null, null, null, null, null);
        }
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                ReportItem thatitem = new ReportItem();
                thatitem.setCode(cursor.getString(0));
                // valueOf throws when the stored type text is not a ReportItem.ItemType constant
                // name.
                thatitem.setType(ReportItem.ItemType.valueOf(cursor.getString(1)));
                thatitem.setLabel(cursor.getString(2));

                riskList.add(thatitem);
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return riskList;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for instance because id_risk_source
     * already exists.
     */
    public long insertRiskSource(ReportItem item) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("id_risk_source", item.getCode());
        insertValues.put("type_risk_source", item.getType().toString());
        insertValues.put("name_risk_source", item.getLabel());


        // Insert the row.
        return getDatabase().insert("risk_source", null, insertValues);
    }

    /**
     * Matched by getCode(). Returns the number of rows changed, 0 when the code is not stored.
     */
    public long updateRiskSource(ReportItem item) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("type_risk_source", item.getType().toString());
        updateValues.put("name_risk_source", item.getLabel());


        //Which row to update, based on the ID
        String where = "id_risk_source = ?";
        String[] whereArgs = {item.getCode()};

        return getDatabase().update("risk_source", updateValues, where, whereArgs);
    }

    /**
     * Returns the number of rows removed, 0 or 1.
     */
    public int deleteRiskSource(String code) {
        String where = "id_risk_source = ?";
        String[] whereArgs = {code};

        return getDatabase().delete("risk_source", where, whereArgs);
    }

    /**
     * Lists one item's behaviours, built field by field from the projection below.
     */
    public ArrayList<Eldanex> listBehaviours(Activity activity, String itemUuid) {
        ArrayList<Eldanex> behaviourList = new ArrayList<Eldanex>();
        // Specifies the array of String of columns you want to query.
        String[] projection =
                new String[]{
                        "id_behaviour",
                        "id_sync",
                        "id_inspection_item",
                        "type_behaviour",
                        "description_behaviour",
                        "picture_behaviour",
                        "original_picture_behaviour",
                        "voice_record_behaviour",
                        "comments_behaviour",
                        "priority_behaviour",
                        "from_template_behaviour",
                        "layer_picture_behaviour",
                        "questiontype",
                        "stringvalue1",
                        "stringvalue2",
                        "stringvalue3",
                        "numericvalue1",
                        "numericvalue2",
                        "numericvalue3",
                        "from_sync",
                        "questionid",
                        "original_picture_behaviour2",
                        "layer_picture2_behaviour",
                        "picture_behaviour2",
                        "original_picture_behaviour3",
                        "layer_picture3_behaviour",
                        "picture_behaviour3",
                        "weight",
                        "extended_desc",
                        "isrequired"

                };

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;

        String selection = "id_inspection_item = ?";
        String[] selectionArgs = {itemUuid};  // Matches the behaviours of this inspection item
        // Ordered by behaviour id, ignoring case, so swapBehaviourIds changes the order in which
        // behaviours come back.
        cursor = db.query("behaviour", projection, selection, selectionArgs, null, null, "id_behaviour  COLLATE NOCASE");
        if (cursor != null) {
            if (activity != null) {
                activity.startManagingCursor(cursor);
            }
            while (cursor.moveToNext()) {
                Eldanex thatBehaviour = new Eldanex();
                thatBehaviour.setUuid(cursor.getString(0));
                thatBehaviour.setServerId(cursor.getString(1));
                thatBehaviour.setSectionId(cursor.getString(2));
                // valueOf throws when type_behaviour is not the exact name of a Eldanex.DateType
                // constant.
                thatBehaviour.setDateType(Eldanex.DateType.valueOf(cursor.getString(3)));
                thatBehaviour.setQuestionText(cursor.getString(4));
                thatBehaviour.setFirstPhotoPath(cursor.getString(5));
                thatBehaviour.setFirstOriginalPath(cursor.getString(6));
                thatBehaviour.setSoundPath(cursor.getString(7)); //Audio is set in location
                thatBehaviour.setComments(cursor.getString(8));
                thatBehaviour.setPriority(cursor.getString(9));
                // Column names and setters differ. from_template_behaviour feeds setFavorite,
                // from_sync feeds setArchived, weight feeds setOrder, and numericvalue1 to 3 feed
                // setHour, setMinute and setDay. insertBehaviour and updateBehaviour use the
                // matching getters.
                thatBehaviour.setFavorite(cursor.getInt(10));
                thatBehaviour.setFirstLayerPath(cursor.getString(11));
                thatBehaviour.setType(cursor.getString(12));
                thatBehaviour.setLabelOne(cursor.getString(13));
                thatBehaviour.setLabelTwo(cursor.getString(14));
                thatBehaviour.setLabelThree(cursor.getString(15));
                // NULL numeric values are skipped, so the object keeps its own defaults instead of
                // taking 0.
                if (!cursor.isNull(16)) {
                    thatBehaviour.setHour(cursor.getDouble(16));
                }
                if (!cursor.isNull(17)) {
                    thatBehaviour.setMinute(cursor.getDouble(17));
                }
                if (!cursor.isNull(18)) {
                    thatBehaviour.setDay(cursor.getDouble(18));
                }
                thatBehaviour.setArchived(cursor.getInt(19));
                thatBehaviour.setTemplateItemId(cursor.getString(20));
                thatBehaviour.setSecondOriginalPath(cursor.getString(21));
                thatBehaviour.setSecondLayerPath(cursor.getString(22));
                thatBehaviour.setSecondPhotoPath(cursor.getString(23));
                thatBehaviour.setThirdOriginalPath(cursor.getString(24));
                thatBehaviour.setThirdLayerPath(cursor.getString(25));
                thatBehaviour.setThirdPhotoPath(cursor.getString(26));
                // weight is nullable in both schema paths, so it is read only when present.
                if (!cursor.isNull(27)) {
                    thatBehaviour.setOrder(cursor.getInt(27));
                }
                thatBehaviour.setExtendedDesc(cursor.getString(28));
                // A NULL isrequired leaves the object's default. "1" is true and anything else is
                // false.
                if (!cursor.isNull(29)) {
                    String tmper = cursor.getString(29);

                    if (tmper.compareTo("1") == 0) {
                        thatBehaviour.setRequired(true);
                    } else {
                        thatBehaviour.setRequired(false);
                    }
                }
                behaviourList.add(thatBehaviour);
            }
            if (activity != null) {
                activity.stopManagingCursor(cursor);
            }
            cursor.close();
        }
        return behaviourList;
    }

    /**
     * Returns (score, total possible score) for one eldanex, taken over question types 1, 2 and
     * 10. With returnpercent the first value becomes score*100/total, while the second stays the
     * raw total.
     */
    public Pair<Double, Double>  calculateScore(String eldanex, boolean returnpercent) {
        boolean percent=returnpercent;
        double score = 0;
        double totalposblescore = 0;
        SQLiteDatabase db = getDatabase();
        String query = "SELECT w.id_eldanex, b.id_inspection_item,b.id_behaviour,b.numericvalue1,b.numericvalue2,b.type_behaviour,b.stringvalue2 as picklistvalues,b.weight,b.stringvalue3,b.questiontype,ii.weight as itweight " +
                " FROM (eldanex AS w  " +
                " INNER JOIN inspection_item AS ii ON (w.id_eldanex=ii.id_eldanex)) " +
                " INNER JOIN  behaviour AS b ON(b.id_inspection_item=ii.id_inspection_item)  " +
                "   where w.id_eldanex = ?  and b.questiontype in ('1','2','10') " +
                " ORDER BY b.id_inspection_item,b.id_behaviour";
        // Starts empty so the first row always loads its item weight. This relies on no real item
        // id being empty.
        String curitem = "";
        Log.e("Bradator", "calculo score:" + eldanex);
        Cursor cursor = db.rawQuery(query, new String[]{eldanex});
        // Rows arrive sorted by item, so each item's weight is read once, on its first row, and
        // reused for the rest of its behaviours.
        if (cursor.moveToFirst()) {
            double  weightinspectionitem=0;
            do {
                // A change of item id marks the first behaviour of the next item.
                String curitem2 = cursor.getString(cursor.getColumnIndex("id_inspection_item"));
                if (curitem2.compareTo(curitem) != 0) {
                    // A NULL weight counts as 1, as in listInspectionItems.
                    weightinspectionitem = cursor.isNull(cursor.getColumnIndex("itweight")) ? 1 : cursor.getDouble(cursor.getColumnIndex("itweight"));
                    Log.e("Bradator", "curitem:" + curitem2);
                    Log.e("Bradator", "itemweight:" + weightinspectionitem);
                    curitem = curitem2;
                }
                String curstatus2 = cursor.getString(cursor.getColumnIndex("type_behaviour"));
                // This is the behaviour's own weight, multiplied in on top of the item weight. A
                // NULL weight counts as 1, the order a listed behaviour keeps.
                double coef = cursor.isNull(cursor.getColumnIndex("weight")) ? 1 : cursor.getDouble(cursor.getColumnIndex("weight"));


                Log.e("Bradator", "status:" + curstatus2);
                Log.e("Bradator", "weight:" + coef);
                // Behaviours of type 'B' add to neither the score nor the possible total, so they
                // do not change the result.
                if (curstatus2.compareTo("B") != 0) {
                    String qtype=  cursor.getString(cursor.getColumnIndex("questiontype"));
                    Log.e("Bradator", "qtype:" + qtype);
// Question types 1 and 2 score from the two numeric values; type 10 scores from its pick list.
if(qtype.compareTo("10")!=0) {
    double val5 = cursor.getDouble(cursor.getColumnIndex("numericvalue1"));
    double val6 = cursor.getDouble(cursor.getColumnIndex("numericvalue2"));

    Log.e("Bradator", "valok:" + val5);
    Log.e("Bradator", "valfail:" + val6);
    double curval = 0;
    // 'R' earns numericvalue1 and 'F' earns numericvalue2. Any other type earns nothing but still
    // adds to the total. Example: item weight 2, behaviour weight 1, values 5 and 0: 'R' adds 10
    // to the score and 10 to the total, while 'F' adds 0 and 10.
    if (curstatus2.compareTo("R") == 0) {
        curval = val5*weightinspectionitem;
        score = score + curval * coef;
    } else if (curstatus2.compareTo("F") == 0) {
        curval = val6*weightinspectionitem;
        score = score + curval * coef;
    }
    // The possible score uses the larger of the two values, so each question counts its best
    // outcome, whichever column holds it.
    if (val5 > val6) {
        totalposblescore = totalposblescore + val5*weightinspectionitem * coef;
    } else {
        totalposblescore = totalposblescore + val6*weightinspectionitem * coef;
    }

    Log.e("Bradator", "score:" + score);
}else{
    // stringvalue2 holds the options, parsed into a list of labels and a list of values. The value
    // list must be at least as long as the label list, since values are fetched by the same index.
    Pair<List<String>,List<String>> values=EldanexJson.parseListItemPairs(cursor.getString(cursor.getColumnIndex("picklistvalues")));
    String selected=cursor.getString(cursor.getColumnIndex("stringvalue3"));
    Log.e("Bradator", "selected:" + selected);

    int i=0;
    boolean forcednull=false;
    double maxval=0;
                                    /*
                                    Para determinar el valor máximo debemos tomar el max de todos
                                     */

    DecimalFormat df = new DecimalFormat();
    // Fixed symbols make values parse with '.' as the decimal separator, whatever the device
    // locale. Text that does not parse counts as 0.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    symbols.setGroupingSeparator(' ');
    df.setDecimalFormatSymbols(symbols);
    // maxval starts at the first option's value and keeps the largest. Example: options Yes "1",
    // No "0", N/A "#" give maxval 1, because "#" fails to parse and counts as 0.
    for(String s:values.first){
        double tmpd=0;
        String val =values.second.get(i);
        try{
            tmpd=df.parse(val).doubleValue();
        }catch(ParseException pr){
            tmpd=0;
        }
        if(i==0){
            maxval=tmpd;
        }else if(tmpd>maxval){
            maxval=tmpd;
        }
        i++;
        Log.e("Bradator", "s:" + s);
        // Only an exact label match counts. With No selected, the score gains 0 and the total
        // later gains 1 times both weights.
        if(s.compareTo(selected)==0){
            Log.e("Bradator", "val:" + tmpd);
            // A selected "#" marks the question as not applicable: nothing is added to the score,
            // and the check below keeps it out of the total too.
            if(val.equals("#")){
                forcednull=true;
            }else {
                score = score + tmpd*weightinspectionitem * coef;
            }
        }
    }
    // Only an applicable question raises the possible score, by its best option value times the
    // item and behaviour weights.
    if(!forcednull) {
        totalposblescore = totalposblescore + maxval*weightinspectionitem * coef;
    }
    Log.e("Bradator", "score:" + score);
}

                }

            } while (cursor.moveToNext());

        }

        // A zero total leaves the score unscaled. Example: 15 earned of 20 possible returns (75.0,
        // 20.0) with percent on and (15.0, 20.0) without.
        if (percent) {
            if(totalposblescore!=0) {
                score = score * 100 / totalposblescore;
            }
        }
        return Pair.create(score,totalposblescore);
    }

    public long insertBehaviour(Eldanex item) {


        ContentValues insertValues = new ContentValues();
        insertValues.put("id_behaviour", item.getUuid());
        insertValues.put("id_sync", item.getServerId());
        insertValues.put("id_inspection_item", item.getSectionId());
        // type_behaviour text is rebuilt with Eldanex.DateType.valueOf in listBehaviours, so
        // toString must return the constant name.
        insertValues.put("type_behaviour", item.getDateType().toString());
        insertValues.put("description_behaviour", item.getQuestionText());
        insertValues.put("comments_behaviour", item.getComments());
        insertValues.put("picture_behaviour", item.getFirstPhotoPath());
        insertValues.put("original_picture_behaviour", item.getFirstOriginalPath());
        insertValues.put("layer_picture_behaviour", item.getFirstLayerPath());
        insertValues.put("voice_record_behaviour", item.getSoundPath());
        insertValues.put("priority_behaviour", item.getPriority());
        insertValues.put("from_template_behaviour", item.getFavoriteInt());
        insertValues.put("questiontype", item.getType());
        insertValues.put("stringvalue1", item.getLabelOne());
        insertValues.put("stringvalue2", item.getLabelTwo());
        insertValues.put("stringvalue3", item.getLabelThree());
        insertValues.put("numericvalue1", item.getHour());
        insertValues.put("numericvalue2", item.getMinute());
        insertValues.put("numericvalue3", item.getDay());
        insertValues.put("from_sync", item.getArchivedInt());
        insertValues.put("questionid", item.getTemplateItemId());
        insertValues.put("original_picture_behaviour2", item.getSecondOriginalPath());
        insertValues.put("layer_picture2_behaviour", item.getSecondLayerPath());
        insertValues.put("picture_behaviour2", item.getSecondPhotoPath());
        insertValues.put("original_picture_behaviour3", item.getThirdOriginalPath());
        insertValues.put("layer_picture3_behaviour", item.getThirdLayerPath());
        insertValues.put("picture_behaviour3", item.getThirdPhotoPath());
        // weight stores getOrder(), the value listBehaviours reads back through setOrder.
        insertValues.put("weight", item.getOrder());
        insertValues.put("extended_desc", item.getExtendedDesc());
        insertValues.put("questionid", item.getTemplateItemId());
        insertValues.put("isrequired",item.getRequiredFlag());

        // Insert the row.
        return getDatabase().insert("behaviour", null, insertValues);
    }


    /**
     * Matched by getUuid(). Every column except the key is rewritten, and the number of rows
     * changed is returned.
     */
    public long updateBehaviour(Eldanex item) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("id_sync", item.getServerId());
        updateValues.put("id_inspection_item", item.getSectionId());
        updateValues.put("type_behaviour", item.getDateType().toString());
        updateValues.put("description_behaviour", item.getQuestionText());
        updateValues.put("comments_behaviour", item.getComments());
        updateValues.put("picture_behaviour", item.getFirstPhotoPath());
        updateValues.put("original_picture_behaviour", item.getFirstOriginalPath());
        updateValues.put("layer_picture_behaviour", item.getFirstLayerPath());
        updateValues.put("voice_record_behaviour", item.getSoundPath());
        updateValues.put("priority_behaviour", item.getPriority());
        updateValues.put("from_template_behaviour", item.getFavoriteInt());
        updateValues.put("questiontype", item.getType());
        updateValues.put("stringvalue1", item.getLabelOne());
        updateValues.put("stringvalue2", item.getLabelTwo());
        updateValues.put("stringvalue3", item.getLabelThree());
        updateValues.put("numericvalue1", item.getHour());
        updateValues.put("numericvalue2", item.getMinute());
        updateValues.put("numericvalue3", item.getDay());
        updateValues.put("from_sync", item.getArchivedInt());
        updateValues.put("original_picture_behaviour2", item.getSecondOriginalPath());
        updateValues.put("layer_picture2_behaviour", item.getSecondLayerPath());
        updateValues.put("picture_behaviour2", item.getSecondPhotoPath());
        updateValues.put("original_picture_behaviour3", item.getThirdOriginalPath());
        updateValues.put("layer_picture3_behaviour", item.getThirdLayerPath());
        updateValues.put("picture_behaviour3", item.getThirdPhotoPath());
        updateValues.put("weight", item.getOrder());
        updateValues.put("extended_desc", item.getExtendedDesc());
        updateValues.put("questionid", item.getTemplateItemId());
        updateValues.put("isrequired",item.getRequiredFlag());

        //Which row to update, based on the ID
        String where = "id_behaviour = ?";
        String[] whereArgs = {item.getUuid()};

        return getDatabase().update("behaviour", updateValues, where, whereArgs);
    }

    /**
     * Returns the number of rows removed, 0 or 1.
     */
    public int deleteBehaviour(String behaviourUuid) {
        String where = "id_behaviour = ?";
        String[] whereArgs = {behaviourUuid};

        return getDatabase().delete("behaviour", where, whereArgs);
    }

    // Inserts or updates the behaviour, matched by its sync id.
    public final boolean saveBehaviour(Eldanex item) {
        // The behaviour is matched by its sync id, stored in id_sync through getServerId(). An empty
        // result means a fresh id is minted and the row is inserted.
        String uuid = getBehaviourIdBySync(item.getServerId());
        boolean isNew;
        // Same "" literal check as in saveEldanex; a match sends the behaviour to insert under a
        // new id.
        if (uuid == "") {
            uuid = TimestampIds.newId();
            isNew = true;
        } else {
            isNew = false;
        }
        // Set before the write because both insertBehaviour and updateBehaviour read the key from
        // getUuid().
        item.setUuid(uuid);
        if (isNew) {
            insertBehaviour(item);
        } else {
            updateBehaviour(item);
        }
        // Always true; the insert or update result is not checked.
        return true;
    }

    // Swaps two behaviour ids through a temporary 'tmpid'.
    public void swapBehaviourIds(String firstId, String secondId) {
        // The same three-step rotation as swapInspectionItemIds, but without a transaction. Each
        // statement commits on its own, so if a later step fails, the first row can be left with
        // the id 'tmpid'. No other table in this schema stores behaviour ids, so only behaviour
        // rows change.
        String sql = "UPDATE behaviour SET id_behaviour='tmpid' WHERE id_behaviour=?";
        Log.e("Bradator", sql);
        try {
            getDatabase().execSQL(sql, new Object[]{firstId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE behaviour SET id_behaviour=? WHERE id_behaviour=?";
        Log.e("Bradator", sql);
        try {
            getDatabase().execSQL(sql, new Object[]{firstId, secondId});
        } catch (SQLException ex) {
        }
        sql = "UPDATE behaviour SET id_behaviour=? WHERE id_behaviour='tmpid'";
        Log.e("Bradator", sql);
        try {
            getDatabase().execSQL(sql, new Object[]{secondId});
        } catch (SQLException ex) {
        }
    }

    /**
     * Returns the id of the behaviour with this sync id, or "" when there is none.
     */
    public String getBehaviourIdBySync(String syncid) {
        //return the uuid for a sync id
        String uuid = "";
        String[] projection = new String[]{
                "id_behaviour",
                "id_sync"
        };
        String selection = "id_sync = ?";
        String[] selectionArgs = {syncid};  // search for the sync value in the db

        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.query("behaviour", projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            // No ORDER BY, so when several behaviours share a sync id, the last row SQLite returns
            // wins.
            while (cursor.moveToNext()) {
                uuid = cursor.getString(0);
            }
            cursor.close();

        }
        return uuid;
    }


    /**
     * Returns an empty string when no eldanex has this sync id; if several share it, the last
     * row read wins.
     */
    public String getEldanexIdBySync(String syncid) {
        //return the uuid for a sync id
        String uuid = "";
        String[] projection = new String[]{
                "id_eldanex",
                "id_sync"
        };
        String selection = "id_sync = ?";
        String[] selectionArgs = {syncid};  // search for the sync value in the db

        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.query("eldanex", projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uuid = cursor.getString(0);

            }
            cursor.close();

        }
        return uuid;
    }

    // Names other screens use for members above.
    public static void initialize(Application application) {
        // Behaves exactly like init(), including releasing an earlier connection first.
        init(application);
    }

    public long insertFilter(EldanexFilter filter) {
        // Inserts only. The caller must have set getItemId(), and an id already in the table makes
        // this return -1, whereas saveInspectionItem would update that row.
        return insertInspectionItem(filter);
    }

    // Saves an edited question in place, by its id.
    public long save(Eldanex item) {
        // Updates only, matched by getUuid(). A behaviour with no row yet is not inserted, and 0
        // comes back.
        return updateBehaviour(item);
    }

    // Every read goes to the database, so there is nothing to refresh.
    public void refresh() {
    }
}
