package app.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.eldanex.Contact;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.EldanexGroup;
import app.eldanex.ReportItem;

/**
 * Wire format of the web service and the stored form of a picklist. Also imported as core.WalkaboutJson.
 * <p>
 * RemoteClient.asmx answers like ASP.NET script services: {@code {"d": value}}. Login, Logout give a boolean,
 * InterfaceVersion a number, every other call a reply object
 * {@code {"Success": bool, "Message": text, "Data": payload, "Total": n}}; RemoteClientFile.aspx answers the reply
 * object alone. Payloads: facilities {@code [{FacilityID, Code, Name, Type C/S/A, ParentID}]}, risk sources
 * {@code [{RiskSourceID, Type P/A/E/M, Name}]}, pending inspections {@code [{WalkaboutID, Code RM/KR}]}, the template
 * list {@code [{TemplateID, Name, Author, Description, Language, Numdownloads}]} with its Total, and an inspection or
 * template (see {@link #buildEldanexJson}), which is also the upload body of SynchronizeEldanex.
 * A picklist (question type 10, labelTwo) is stored as {@code <list><item value="2.0">Red</item>...</list>}.
 */
public class EldanexJson {

    private static final Pattern LIST_ITEM = Pattern.compile("<item(?:\\s+value=\"([^\"]*)\")?\\s*>(.*?)</item>", Pattern.DOTALL);

    private static String lastError = "";
    private static int templateCount = 0;

    /** Key-related call of the store screen; nothing to prepare here. */
    public static void init() {
    }

    /** Text of the last reply's message, or of the failure that made a parse return false/null. */
    public static String getLastError() {
        return lastError;
    }

    /** Total number of templates the last template search reported (all pages). */
    public static int getTemplateCount() {
        return templateCount;
    }

    /** The "d" member of an ASMX reply; null (with lastError set) for no reply, transport errors and bad JSON. */
    static Object unwrap(String response) {
        if (response == null || response.trim().isEmpty()) {
            lastError = "No response";
            return null;
        }
        if (response.startsWith("ERROR") || response.startsWith("Exception")) {
            lastError = response;
            return null;
        }
        try {
            JSONObject obj = new JSONObject(response.trim());
            return obj.has("d") ? obj.get("d") : obj;
        } catch (JSONException e) {
            lastError = "Unreadable reply: " + response;
            return null;
        }
    }

    /** The reply object; its Message becomes the last error. Null when the reply is no reply object. */
    static JSONObject reply(String response) {
        Object d = unwrap(response);
        if (d instanceof JSONObject) {
            JSONObject r = (JSONObject) d;
            lastError = r.optString("Message", "");
            return r;
        }
        if (d != null) lastError = "Unexpected reply: " + response;
        return null;
    }

    /** Success flag of a reply object. */
    public static boolean parseDefaultResponse(String response) {
        JSONObject r = reply(response);
        return r != null && r.optBoolean("Success", false);
    }

    /** Answer of the file upload (RemoteClientFile.aspx). */
    public static boolean parseSuccessStatus(String response) {
        return parseDefaultResponse(response);
    }

    /** Cloud-account request: true when the service knows the request; its status (e.g. ACTIVE) is the message. */
    public static boolean parseReplyStatus(String response) {
        return parseDefaultResponse(response);
    }

    /** Boolean answer (Login, Logout). */
    public static boolean parseBooleanResult(String response) {
        Object d = unwrap(response);
        if (d instanceof Boolean) {
            lastError = "";
            return (Boolean) d;
        }
        if (d instanceof JSONObject) {
            return parseDefaultResponse(response);
        }
        return false;
    }

    /** Number answer (InterfaceVersion); 0 when there is none. */
    public static int parseCount(String response) {
        Object d = unwrap(response);
        if (d instanceof Number) return ((Number) d).intValue();
        JSONObject r = reply(response);
        return r == null ? 0 : r.optInt("Data", r.optInt("Total", 0));
    }

    static JSONArray data(String response) {
        JSONObject r = reply(response);
        JSONArray a = r == null ? null : r.optJSONArray("Data");
        return a == null ? new JSONArray() : a;
    }

    /** Pending server transactions: serverId = server inspection id, actionCode = RM (download) or KR (cancelled). */
    public static List<NamedItem> parseWalkabouts(String response) {
        List<NamedItem> list = new ArrayList<>();
        JSONArray a = data(response);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            NamedItem item = new NamedItem();
            item.setServerId(o.optString("WalkaboutID"));
            item.setActionCode(o.optString("Code"));
            list.add(item);
        }
        return list;
    }

    public static ArrayList<EldanexGroup> parseFacilities(String response) {
        ArrayList<EldanexGroup> list = new ArrayList<>();
        JSONArray a = data(response);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            EldanexGroup g = new EldanexGroup();
            g.setId(o.optString("FacilityID"));
            g.setTitle(o.optString("Code"));
            g.setName(o.optString("Name"));
            g.setParentId(o.optString("ParentID"));
            try {
                g.setKind(EldanexGroup.Kind.valueOf(o.optString("Type")));
            } catch (IllegalArgumentException e) {
                lastError = "Unknown facility type: " + o.optString("Type");
                continue;
            }
            list.add(g);
        }
        return list;
    }

    public static ArrayList<ReportItem> parseSources(String response) {
        ArrayList<ReportItem> list = new ArrayList<>();
        JSONArray a = data(response);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            ReportItem r = new ReportItem();
            r.setCode(o.optString("RiskSourceID"));
            r.setLabel(o.optString("Name"));
            try {
                r.setType(ReportItem.ItemType.valueOf(o.optString("Type")));
            } catch (IllegalArgumentException e) {
                lastError = "Unknown risk source type: " + o.optString("Type");
                continue;
            }
            list.add(r);
        }
        return list;
    }

    /** One page of the template library (empty on failure); the total of all pages is kept for getTemplateCount. */
    public static List<Contact> parseTemplateList(String response) {
        List<Contact> list = new ArrayList<>();
        JSONObject r = reply(response);
        templateCount = 0;
        if (r == null || !r.optBoolean("Success", false)) return list;
        JSONArray a = r.optJSONArray("Data");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Contact c = new Contact();
            c.setTemplateName(o.optString("Name"));
            c.setAuthor(o.optString("Author"));
            c.setTemplateDescription(o.optString("Description"));
            c.setTemplateId(o.optString("TemplateID"));
            c.setLanguage(o.optString("Language"));
            c.setLevel(o.optInt("Numdownloads", 0) + 1);
            list.add(c);
        }
        templateCount = r.optInt("Total", list.size());
        return list;
    }

    /** A template of the library; its TemplateID becomes the server id, which marks it downloaded. */
    public static Eldanex2 parseTemplate(String response) {
        JSONObject r = reply(response);
        if (r == null || !r.optBoolean("Success", false)) return null;
        JSONObject o = r.optJSONObject("Data");
        if (o == null) {
            lastError = "No template in reply";
            return null;
        }
        Eldanex2 template = toEldanex(o, false);
        template.setServerId(o.optString("TemplateID", template.getServerId()));
        return template;
    }

    /**
     * A full inspection with sections and questions. synced = false: an inspection sent to this device (GetEldanex),
     * marked as coming from the server; true: the echo of an upload (SynchronizeEldanex), carrying the server ids
     * next to the local ones.
     */
    public static Eldanex2 parseEldanex(String response, boolean synced) {
        JSONObject r = reply(response);
        if (r == null || !r.optBoolean("Success", false)) return null;
        JSONObject o = r.optJSONObject("Data");
        if (o == null) {
            lastError = "No inspection in reply";
            return null;
        }
        Eldanex2 eldanex = toEldanex(o, !synced);
        if (!synced) {
            eldanex.setStatus(EldanexStatus.OPEN);
        }
        return eldanex;
    }

    static Eldanex2 toEldanex(JSONObject o, boolean fromServer) {
        Eldanex2 e = new Eldanex2();
        e.setServerId(o.optString("WalkaboutID"));
        e.setEldanexId(o.optString("LocalID", null));
        e.setCode(o.optString("Code"));
        e.setName(o.optString("Name"));
        e.setCreator(o.optString("Description"));
        e.setCompanyCode(o.optString("CompanyID"));
        e.setCompanyName(o.optString("CompanyName"));
        e.setSiteCode(o.optString("SiteID"));
        e.setSiteName(o.optString("SiteName"));
        e.setAreaCode(o.optString("AreaID"));
        e.setAreaName(o.optString("AreaName"));
        e.setStartDateText(o.optString("StartDateText"));
        e.setActualDateText(o.optString("ActualDateText"));
        e.setStartTime(o.optString("StartTime"));
        e.setActualTime(o.optString("ActualTime"));
        e.setSignedBy(o.optString("SignedBy"));
        e.setTag(o.optString("ClosedDate"));
        e.setKind(o.optString("Kind", "D"));
        e.setServerInspection(o.optBoolean("RequireSignature", false));
        e.setCanAddSections(o.optBoolean("CanAddItems", true));
        e.setRequired(o.optBoolean("Required", true));
        e.setSubtitle(o.optString("Author"));
        e.setComment(o.optString("Language"));
        e.favorite = fromServer;
        try {
            e.setStatus(EldanexStatus.valueOf(o.optString("Status", "O")));
        } catch (IllegalArgumentException ex) {
            e.setStatus(EldanexStatus.OPEN);
        }
        ArrayList<EldanexFilter> routes = new ArrayList<>();
        JSONArray items = o.optJSONArray("InspectionItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject io = items.optJSONObject(i);
            if (io != null) routes.add(toSection(io, fromServer));
        }
        e.setRoutes(routes);
        return e;
    }

    static EldanexFilter toSection(JSONObject o, boolean fromServer) {
        EldanexFilter f = new EldanexFilter();
        f.setServerId(o.optString("InspectionItemID"));
        f.setItemId(o.optString("LocalID", null));
        f.setDirection("O".equals(o.optString("Type")) ? EldanexFilter.Direction.O : EldanexFilter.Direction.I);
        f.setTitle(o.optString("Description"));
        f.processCode = o.optString("ProcessID");
        f.processName = o.optString("ProcessText");
        f.placeCode = o.optString("PlaceID");
        f.placeName = o.optString("PlaceText");
        f.equipmentCode = o.optString("EquipmentID");
        f.equipmentName = o.optString("EquipmentText");
        f.materialCode = o.optString("MaterialID");
        f.materialName = o.optString("MaterialText");
        f.canAddFindings = o.optBoolean("CanAddFindings", true);
        f.weight = o.optDouble("Weight", 1);
        f.required = o.optBoolean("Required", true);
        f.active = fromServer;
        ArrayList<Eldanex> results = new ArrayList<>();
        JSONArray behaviours = o.optJSONArray("Behaviours");
        for (int i = 0; behaviours != null && i < behaviours.length(); i++) {
            JSONObject bo = behaviours.optJSONObject(i);
            if (bo != null) results.add(toQuestion(bo, fromServer));
        }
        f.setResults(results);
        return f;
    }

    static Eldanex toQuestion(JSONObject o, boolean fromServer) {
        Eldanex b = new Eldanex();
        b.setServerId(o.optString("BehaviourID"));
        b.setUuid(o.optString("LocalID", null));
        try {
            b.dateType = Eldanex.DateType.valueOf(o.optString("Result", "B"));
        } catch (IllegalArgumentException ex) {
            b.dateType = Eldanex.DateType.B;
        }
        b.questionText = o.optString("Question");
        b.comments = o.optString("Comments");
        b.rating = o.optString("Priority", "0");
        b.type = o.optString("QuestionType", "1");
        b.labelOne = o.optString("StringValue1");
        b.labelTwo = o.optString("StringValue2");
        b.labelThree = o.optString("StringValue3");
        b.hour = o.optDouble("NumericValue1", 0);
        b.minute = o.optDouble("NumericValue2", 0);
        b.day = o.optDouble("NumericValue3", 0);
        b.templateItemId = o.optString("TemplateItemID");
        b.extendedDesc = o.optString("ExtendedDesc");
        b.order = o.optInt("Weight", 1);
        b.required = o.optBoolean("Required", false);
        b.favorite = o.optBoolean("FromTemplate", false);
        b.archived = fromServer;
        return b;
    }

    /**
     * Upload body of SynchronizeEldanex: the inspection with its sections and questions, loaded here from the
     * database, with the local ids (LocalID) the server echoes back next to its own ids.
     */
    public static JSONObject buildEldanexJson(Object context, Eldanex2 e, int interfaceVersion) {
        JSONObject o = new JSONObject();
        try {
            o.put("InterfaceVersion", interfaceVersion);
            o.put("WalkaboutID", e.getServerId());
            o.put("LocalID", e.getEldanexId());
            o.put("Code", e.getCode());
            o.put("Name", e.getName());
            o.put("Description", e.getCreator());
            o.put("CompanyID", e.getCompanyCode());
            o.put("CompanyName", e.getCompanyName());
            o.put("SiteID", e.getSiteCode());
            o.put("SiteName", e.getSiteName());
            o.put("AreaID", e.getAreaCode());
            o.put("AreaName", e.getAreaName());
            o.put("StartDateText", e.getStartDateText());
            o.put("ActualDateText", e.getActualDateText());
            o.put("StartTime", e.getStartTime());
            o.put("ActualTime", e.getActualTime());
            o.put("Status", e.getStatus().toString());
            o.put("SignedBy", e.getSignedBy());
            o.put("ClosedDate", e.getTag());
            o.put("Kind", e.getKind());
            o.put("RequireSignature", e.isServerInspection());
            o.put("CanAddItems", e.canAddSections());
            o.put("Required", e.isRequired());
            o.put("Author", e.getSubtitle());
            o.put("Language", e.getComment());
            JSONArray items = new JSONArray();
            ArrayList<EldanexFilter> routes = e.loadRoutes(null);
            for (EldanexFilter f : routes == null ? new ArrayList<EldanexFilter>() : routes) {
                JSONObject io = new JSONObject();
                io.put("InspectionItemID", f.getServerId());
                io.put("LocalID", f.getItemId());
                io.put("Type", f.getDirection() == null ? "I" : f.getDirection().toString());
                io.put("Description", f.getTitle());
                io.put("ProcessID", f.processCode);
                io.put("ProcessText", f.processName);
                io.put("PlaceID", f.placeCode);
                io.put("PlaceText", f.placeName);
                io.put("EquipmentID", f.equipmentCode);
                io.put("EquipmentText", f.equipmentName);
                io.put("MaterialID", f.materialCode);
                io.put("MaterialText", f.materialName);
                io.put("CanAddFindings", f.canAddFindings);
                io.put("Weight", f.weight);
                io.put("Required", f.required);
                JSONArray behaviours = new JSONArray();
                ArrayList<Eldanex> results = f.loadResults(null);
                for (Eldanex b : results == null ? new ArrayList<Eldanex>() : results) {
                    JSONObject bo = new JSONObject();
                    bo.put("BehaviourID", b.getServerId());
                    bo.put("LocalID", b.getUuid());
                    bo.put("Result", b.dateType.toString());
                    bo.put("Question", b.questionText);
                    bo.put("Comments", b.comments);
                    bo.put("Priority", b.rating);
                    bo.put("QuestionType", b.type);
                    bo.put("StringValue1", b.labelOne);
                    bo.put("StringValue2", b.labelTwo);
                    bo.put("StringValue3", b.labelThree);
                    bo.put("NumericValue1", b.hour);
                    bo.put("NumericValue2", b.minute);
                    bo.put("NumericValue3", b.day);
                    bo.put("TemplateItemID", b.templateItemId);
                    bo.put("ExtendedDesc", b.extendedDesc);
                    bo.put("Weight", b.order);
                    bo.put("Required", b.required);
                    bo.put("FromTemplate", b.favorite);
                    behaviours.put(bo);
                }
                io.put("Behaviours", behaviours);
                items.put(io);
            }
            o.put("InspectionItems", items);
        } catch (JSONException ex) {
            lastError = ex.getMessage();
        }
        return o;
    }

    /** Labels and values (same positions) of a stored picklist; empty lists for null or empty text. */
    public static Pair<List<String>, List<String>> parseListItemPairs(String xml) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (xml != null) {
            Matcher m = LIST_ITEM.matcher(xml);
            while (m.find()) {
                labels.add(unescape(m.group(2)));
                values.add(m.group(1) == null ? "0.0" : unescape(m.group(1)));
            }
        }
        return new Pair<>(labels, values);
    }

    /** Picklist as typed by the user, one "label" or "label;value" per line, to its stored form. */
    public static String toListXml(String text) {
        StringBuilder sb = new StringBuilder("<list>");
        if (text != null) {
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String label = line;
                String value = "0.0";
                int sep = line.lastIndexOf(';');
                if (sep >= 0) {
                    label = line.substring(0, sep).trim();
                    value = line.substring(sep + 1).trim();
                    try {
                        value = String.valueOf(Double.parseDouble(value));
                    } catch (NumberFormatException e) {
                        // kept as written, e.g. "#" (drops the question from the score)
                    }
                }
                sb.append("<item value=\"").append(escape(value)).append("\">").append(escape(label)).append("</item>");
            }
        }
        return sb.append("</list>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
