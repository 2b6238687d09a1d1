/*
 * Read-only holder for a company's name, contact details and Configuration; @Expose marks every
 * field for Gson, so each is kept when Gson handles only annotated fields. There are no setters,
 * and a field missing from the JSON stays null.
 */
package com.rallalin.ireap_fin.model;

import com.google.gson.annotations.Expose;

/**
 * The company printed at the head of every receipt and report.
 */
public class Company {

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
    @Expose
    private String phone;
    @Expose
    private String email;
    /**
     * Nested object; null when the JSON carries no configuration.
     */
    @Expose
    private Configuration configuration;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }
}
