package app.eldanex;

import java.io.Serializable;

/**
 * Plain serializable holder whose fields are public and may be set directly. Level, city, zip and
 * country have setters but no getters, so callers read those fields directly. Level is 0 until
 * setLevel is called.
 */
public class Contact implements Serializable {

    public String name;
    public String address;
    public String description;
    public String code;
    public String email;
    public int level;
    public String city;
    public String zip;
    public String country;
    public boolean active;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getEmail() {
        return email;
    }

    public boolean isActive() {
        return active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCode(String code) {
        this.code = code;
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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
