package com.fenvitec.darbanhomeandroid02;

/**
 * A stored door unit: its node id, the role its access code gave ("Admin" or "User") and its name.
 */
public class DarbaanDevice {
    int id;
    String accessType;
    String name = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
