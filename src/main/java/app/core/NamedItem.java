package app.core;

/**
 * Both fields start empty, so getServerId returns null only after null is set.
 */
public class NamedItem {
    public String serverId = "", actionCode = "";

    public String getServerId(){
        return serverId;
    }

    public void setServerId(String s){
        serverId = s;
    }

    public void setActionCode(String s){
        actionCode = s;
    }
}
