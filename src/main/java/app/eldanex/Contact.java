/*
 * Holds one template record as a Serializable bean, with public fields and getters and setters
 * that read or write them directly, with no checks or conversion.
 */
package app.eldanex;

import java.io.Serializable;

public class Contact implements Serializable {

    /**
     * Every field is public, so level, city, zip and country, which have setters but no getters
     * here, are read through the fields themselves.
     */
    public String author;
    public String templateDescription;
    public String language;
    public String templateName;
    public String templateId;
    public int level;
    public String city;
    public String zip;
    public String country;
    /**
     * Primitive fields start as 0 and false and object fields as null, until a setter or a direct
     * assignment changes them.
     */
    public boolean downloaded;

    public String getAuthor() {
        return author;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public String getLanguage() {
        return language;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * This boolean getter uses the is prefix instead of get, as bean naming expects.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
