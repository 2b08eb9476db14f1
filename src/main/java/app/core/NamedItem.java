package app.core;

/**
 * Both fields start empty, so getName returns null only after null is set.
 */
public class NamedItem {
    public String name = "", description = "";

    public String getName(){
        return name;
    }

    public void setName(String s){
        name = s;
    }

    public void setDescription(String s){
        description = s;
    }
}
