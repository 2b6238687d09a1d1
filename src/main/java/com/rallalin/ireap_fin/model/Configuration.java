/*
 * Holds application settings as a plain mutable bean: each field has its own getter and setter,
 * and nothing here validates the values or links them to each other. With Gson, only the fields
 * marked @Expose are read or written when the Gson instance is built to exclude fields without
 * that annotation.
 */
package com.rallalin.ireap_fin.model;

import com.google.gson.annotations.Expose;

public class Configuration {

    private long id;
    @Expose
    private String negativeStock;
    @Expose
    private String currency;
    @Expose
    private String costingMethod;
    /**
     * Stored as an int with no range check, so a negative or very large value is kept as given.
     */
    @Expose
    private int amountDecimalNum;
    @Expose
    private int numOfTeam;
    @Expose
    private int quantityDecimalNum;

    public int getAmountDecimalNum() {
        return amountDecimalNum;
    }

    public String getCostingMethod() {
        return costingMethod;
    }

    public String getCurrency() {
        return currency;
    }

    public long getId() {
        return id;
    }

    public String getNegativeStock() {
        return negativeStock;
    }

    public int getNumOfTeam() {
        return numOfTeam;
    }

    public int getQuantityDecimalNum() {
        return quantityDecimalNum;
    }

    public void setAmountDecimalNum(int amountDecimalNum) {
        this.amountDecimalNum = amountDecimalNum;
    }

    public void setCostingMethod(String costingMethod) {
        this.costingMethod = costingMethod;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNegativeStock(String negativeStock) {
        this.negativeStock = negativeStock;
    }

    public void setNumOfTeam(int numOfTeam) {
        this.numOfTeam = numOfTeam;
    }

    public void setQuantityDecimalNum(int quantityDecimalNum) {
        this.quantityDecimalNum = quantityDecimalNum;
    }
}
