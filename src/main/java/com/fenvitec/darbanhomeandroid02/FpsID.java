/*
 * Holds, unchanged after construction, an enrolled fingerprint's id number with its name and role;
 * the three getters only return the fields passed to the constructor.
 */
package com.fenvitec.darbanhomeandroid02;

/**
 * A fingerprint id enrolled on the door unit.
 */
public class FpsID {
    private final String name;
    private final String role;
    private final int id;

    public FpsID(String name, String role, int id) {
        this.name = name;
        this.role = role;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public int getId() {
        return id;
    }
}
