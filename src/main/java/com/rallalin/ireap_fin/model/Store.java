package com.rallalin.ireap_fin.model;

import com.google.gson.annotations.Expose;

/**
 * The store an invoice line belongs to.
 */
public class Store {

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
