package app.eldanex;

import android.app.Activity;
import android.database.SQLException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @ingroup DocumentElement
 * @brief Item with a code, a label, a type and a selection flag, used in selection lists.
 */
public class ReportItem implements Serializable {

    /**
     * Type of the item
     */
    public enum ItemType {
        P,
        A,
        E,
        M
    }

    /**
     * Every public field is part of the serialized form. Enum constants serialize by name, so
     * renaming an ItemType constant stops previously serialized items from being read back.
     */
    public String label;
    public String code;
    public ItemType type;
    public boolean selected = false;


    /**
     * Creates an empty ReportItem
     */
    public ReportItem() {
    }


    /**
     * Loads the ReportItem list from BBDD.
     *
     * @param parContext Activity that calls the method
     * @param filter     Type of the items to load
     * @return list with the items read from BBDD, empty if the query fails
     */
    public static ArrayList<ReportItem> loadItems(Activity parContext, ItemType filter) {
        // Created before the try so that an SQLException, which is swallowed below, still yields
        // an empty list instead of null. Other runtime exceptions propagate to the caller.
        ArrayList<ReportItem> tmpResult = new ArrayList<ReportItem>();
        try {
            DbManager dbManager = DbManager.getInstance();
            dbManager.getSelf();
            tmpResult = dbManager.listRiskSourcesByType(parContext, filter);
            dbManager.doNothing();
        } catch (SQLException e) {
        }
        return tmpResult;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public ItemType getType() {
        return type;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}
