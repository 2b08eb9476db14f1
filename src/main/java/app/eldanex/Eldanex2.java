package app.eldanex;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import app.core.EldanexStatus;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Eldanex record with its routes. Routes is filled only by loadRoutes or setRoutes. Local
 * follows status and is true only for OPEN.
 */
public class Eldanex2 implements Serializable {

    public EldanexStatus status;
    public String title;
    public String subtitle;
    public String serverId;
    public String comment;
    public boolean serverInspection = false;
    public boolean local;
    public boolean canAddSections=true;
    public String tagline;
    /**
     * Fields given a "" default are non-null until a setter stores null. Title, subtitle,
     * server id and comment have no default, so their getters turn null into "".
     */
    public String code = "";
    public String name = "";
    public String creator = "";
    public boolean favorite=false;
    public boolean loaded=true;
    public String source;
    public String actualDateText = "";
    public String startDateText = "";
    public String owner;
    public String actualTime ="";
    public String startTime ="";
    public String siteCode = "";
    public String siteName = "";
    public String areaCode = "";
    public String areaName = "";
    public String companyCode = "";
    public String companyName = "";
    public String signaturePath ="";
    public String tag = "";
    public String kind = "D";
    public boolean required = true;
    public String signedBy;
    public String eldanexId;
    public String author;
    public ArrayList<EldanexFilter> routes;
    public int version=0;


    public Eldanex2(){
        //set default includes signedBy and status to open
        this.setCanAddSections(true);
        this.signedBy ="";
        // Status is set directly rather than through setStatus, so local stays false until
        // setStatus or loadRoutes runs.
        this.status = EldanexStatus.OPEN;

    }

    /**
     * Reloads routes for this eldanex and pins each one only when the status is OPEN. If the
     * query throws, the error is swallowed and routes keeps its previous value, or is empty when
     * it was never loaded.
     */
    public ArrayList<EldanexFilter> loadRoutes(Activity curActivity) {
        local = false;
        if (this.getStatus().equals(EldanexStatus.OPEN)) {
            local = true;
        }

        DbManager dbManager = DbManager.getInstance();
        try {
            dbManager.getSelf();
            routes = dbManager.listInspectionItems(curActivity, this.getEldanexId());
        } catch (Exception e) {
            if (routes == null) routes = new ArrayList<>();
        } finally {
            // Runs whether or not the query threw.
            dbManager.doNothing();
        }
        for (EldanexFilter route : routes) {
            route.setPinned(this.isLocal());
        }
        return routes;
    }

    /**
     * Lists walkabouts of type TEMPLATE ordered by name, ignoring case. Any failure gives an empty
     * list.
     */
    public static ArrayList<Eldanex2> loadTemplates(Activity curActivity) {

        ArrayList<Eldanex2> result = new ArrayList<>();
        DbManager dbManager = DbManager.getInstance();
        try {
            dbManager.getSelf();
            result = dbManager.listWalkabouts(curActivity, "TEMPLATE", "name_eldanex COLLATE NOCASE");
        } catch (Exception e) {
            // do nothing
        } finally {
            dbManager.doNothing();
        }
        return result;
    }


    public ArrayList<EldanexFilter> getRoutes(){
        return routes;
    }

    public ArrayList<EldanexFilter> getInspectionItems() {return getRoutes();}

    public String getKind() {
        return this.kind;
    }

    public void setRoutes(ArrayList<EldanexFilter> routes){
        this.routes = routes;
    }

    public boolean isServerInspection() {return this.serverInspection;}

    /**
     * Boolean flags come out as "1"/"0" strings here and as 1/0 ints in getCanAddSectionsFlag and
     * getFavoriteFlag.
     */
    public String getServerInspectionFlag() {if (this.serverInspection) {return "1";} else return "0";}

    public String getRequiredFlag() {if (this.required) {return "1";} else return "0";}

    public boolean isRequired() {return this.required;}

    public String getCompanyCode() {return this.companyCode;}

    public String getTag() {return this.tag;}

    public String getCode() {return this.code;}

    public String getCreator() {return this.creator;}

    public Boolean getFavorite() {return this.favorite;}

    public String getSignaturePath() {return this.signaturePath;}

    public String getComment() {return this.comment == null ? "": this.comment;}

    public String getCompanyName() {return this.companyName;}

    public String getSignedBy() {
        return signedBy;
    }

    public String getSubtitle() {return this.subtitle == null ? "": this.subtitle;}

    public String getStartTime() {return startTime;}

    public String getActualTime() {return actualTime;}

    public int getCanAddSectionsFlag() {
        return canAddSections ? 1 : 0;
    }
    public int getFavoriteFlag() {
        return favorite ? 1 : 0;
    }

    public String getStartDateText() {
        return this.startDateText;
    }
    public String getActualDateText() {
        return this.actualDateText;
    }

    public String getServerId() {
        return serverId != null ? this.serverId : "";
    }

    public String getTitle() {
        return title == null ? "": title;
    }

    public String getAreaName() {return this.areaName;}

    public String getSiteCode() {return this.siteCode;}

    public String getAreaCode() {return this.areaCode;}

    public String getEldanexId() {
        return eldanexId;
    }

    public EldanexStatus getStatus() {
        return status;
    }

    /**
     * Returns (total, allowed) from the score calculation. On an exception, any value not yet
     * assigned stays 0.0, so a call that fails at once gives (0.0, 0.0).
     */
    public Pair<Double, Double> getTotals(boolean virtual) {
        DbManager dbManager = DbManager.getInstance();
        double total = 0.0;
        double allowed = 0.0;
        try {
            dbManager.getSelf();
            Pair<Double, Double> scores = dbManager.calculateScore(this.getEldanexId(), virtual);
            total = scores.first;
            allowed = scores.second;
        } catch (Exception e) {
            // Do nothing 
        } finally {
            dbManager.doNothing();
        }
        return Pair.create(total, allowed);
    }

    public boolean isLocal() {
        return local;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getName() {
        return name;
    }

    /**
     * Position of the first route whose id matches exactly, or -1 if none does. Routes must be
     * loaded first.
     */
    public int indexOfRoute(String routeId){
        int index = 0;
        for(EldanexFilter route:routes){
            if(route.getId().contentEquals(routeId))return index;
            index++;
        }
        return -1;
    }

    public boolean canAddSections() {
        return canAddSections;
    }

    /**
     * Reloads routes, then returns true only when every checklist of every route reports locked. A
     * route is checked as virtual when it or this eldanex is required. No routes, or
     * no checklists, gives true.
     */
    public boolean isComplete(Activity curActivity) {
        boolean virtual = this.required;
        boolean complete = true;
        loadRoutes(curActivity);
        for (EldanexFilter route : routes) {
            boolean routeVirtual = route.isRequired() | virtual;
            for (Eldanex checklist : route.loadResults(curActivity)) {
                complete = checklist.isLocked(routeVirtual);
                if (!complete) break;
            }
            if (!complete) break;
        }
        return complete;
    }

    /**
     * Updates this eldanex in the database.
     * @return true if a row was updated, false otherwise
     */
    public Boolean update(Activity curActivity) {

        Boolean result = false;
        Log.e("Fieldnote", "Updating:" + getEldanexId() + " - " +  getStatus());
        try{
            DbManager dbManager = DbManager.getInstance();
            dbManager.getSelf();
            long count = dbManager.updateEldanex(this);
            // Not in a finally, so this call is skipped when updateEldanex throws; any exception
            // makes the method return false.
            dbManager.doNothing();
            if (count > 0) {
                result = true;
            }

        }
        catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Deletes every route before the eldanex row and ignores each route's result. Exceptions
     * from the row delete are swallowed, and the method returns false in every case.
     */
    public Boolean delete(Activity curActivity) {
        boolean result = false;
        ArrayList<EldanexFilter> Routes = loadRoutes(curActivity);

        for (EldanexFilter route : Routes) {
            route.delete(curActivity).booleanValue();
        }
        try {
            DbManager dbManager = DbManager.getInstance();
            dbManager.getSelf();
            dbManager.deleteEldanex(this.eldanexId);
            dbManager.doNothing();
        }
        catch (Exception e) {
            // Do nothing
        }
        return result;
    }

    public void setStartDateText(String startDateText){
        this.startDateText = startDateText;
    }

    public void setActualDateText(String actualDateText){
        this.actualDateText = actualDateText;
    }
    public void setActualTime(String actualTime){
        this.actualTime = actualTime;
    }
    public void setStartTime(String startTime){
        this.startTime = startTime;
    }

    /**
     * Stores two forms. The label uses the device locale (medium date, " - ", short time) for
     * display. ActualTime is 12 digits, year through minute, in a fixed US locale so it parses back
     * whatever the device settings are. Seconds are dropped.
     */
    public void setActualDate(Date date) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String strDate = dateFormat.format(date);
        strDate += " - " + timeFormat.format(date);
        this.setActualDateText(strDate);
        strDate = iso8601.format(date);
        this.setActualTime(strDate);
    }

    /**
     * Writes the same two forms as setActualDate to startDateText and startTime.
     */
    public void setStartDate(Date date) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String strDate = dateFormat.format(date);
        strDate += " - " + timeFormat.format(date);
        this.setStartDateText(strDate);
        strDate = iso8601.format(date);
        this.setStartTime(strDate);
    }

    /**
     * Parses actualTime back at minute precision. Returns null when it does not parse, which includes
     * the unset default.
     */
    public Date getActualDate() {
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        Date date = null;
        try {
            date = iso8601.parse(this.getActualTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Works like getActualDate, but reads startTime.
     */
    public Date getStartDate() {
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        Date date = null;
        try {
            date = iso8601.parse(this.getStartTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void setServerId(String serverId){
        this.serverId = serverId;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setCompanyCode(String companyCode){
        this.companyCode = companyCode;
    }

    public void setSubtitle(String subtitle){this.subtitle = subtitle;}

    public void setTag(String tag){
        this.tag = tag;
    }
    public void setKind(String kind){
        this.kind = kind;
    }
    public void setCode(String code){
        this.code = code;
    }
    public void setCreator(String creator){
        this.creator = creator;
    }
    public void setFavoriteFromInt(int favorite) {
        // Only exactly 1 counts as true; 2 or -1 give false.
        this.favorite = favorite == 1;
    }
    public void setCanAddSectionsFromInt(int canAddSections) {
        this.canAddSections = canAddSections == 1;
    }
    public void setCanAddSections(boolean canAddSections) {
        this.canAddSections = canAddSections;
    }

    public void setSiteName(String siteName){this.siteName = siteName;}

    public void setAreaCode(String areaCode){this.areaCode = areaCode;}
    public void setName(String name){this.name = name;}
    public void setAreaName(String areaName){this.areaName = areaName;}
    /**
     * Keeps local in step with status: true only for OPEN.
     */
    public void setStatus(EldanexStatus status) {
        this.status = status;
        switch (status) {
            case O:
                this.local = true;
                break;
            default:
                this.local = false;
                break;
        }
    }
    public void setTagline(String tagline){this.tagline = tagline;}

    public void setSiteCode(String siteCode){this.siteCode = siteCode;}
    public void setSource(String source){this.source = source;}
    public void setSignaturePath(String signaturePath){this.signaturePath = signaturePath;}
    public void setComment(String comment){this.comment = comment;}
    public void setCompanyName(String companyName){this.companyName = companyName;}
    public void setEldanexId(String eldanexId) {
        this.eldanexId = eldanexId;
    }
    public void setOwner(String owner){this.owner = owner;}
    public void setAuthor(String author) {this.author = author;}
    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }
    public void setLoaded(boolean loaded){this.loaded=loaded;}
    public void setServerInspection(boolean serverInspection){this.serverInspection = serverInspection;}
    public void setRequired(boolean required){this.required = required;}
    public void setVersion(int version) {
        this.version=version;
    }

    // Names the inspection screens use for the members above (same columns, see DbManager).
    public ArrayList<EldanexFilter> getSections(Activity curActivity) {return loadRoutes(curActivity);}
    public Boolean save(Activity curActivity) {return update(curActivity);}
    public boolean isCompleted(Activity curActivity) {return isComplete(curActivity);}
    public boolean isHeaderLocked() {return getFavorite();}
    public boolean isSectionExpanded() {return isRequired();}
    public String getFolderName() {return getEldanexId();}
    public String getTemplateName() {return getTitle();}
    public void setTimestampId(String timestamp) {setStartTime(timestamp);}
}
