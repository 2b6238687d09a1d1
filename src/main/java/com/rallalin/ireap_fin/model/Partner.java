/*
 * Read-only holder for a customer's name and postal address; @Expose marks every field for Gson,
 * and a field absent from the JSON stays null, so each getter can return null.
 */
package com.rallalin.ireap_fin.model;

import com.google.gson.annotations.Expose;

/**
 * The customer of a payment, with the address printed under its name.
 */
public class Partner {

    @Expose
    private String name;
    @Expose
    private String address;
    @Expose
    private String city;
    @Expose
    private String state;
    @Expose
    private String country;
    /**
     * Postal code, the one field Company lacks.
     */
    @Expose
    private String postal;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getPostal() {
        return postal;
    }

    public String getState() {
        return state;
    }
}
