package com.rallalin.ireap_fin.model;

import serialization.SerializedField;

public class Configuration {

    private long id;
    @SerializedField
    private String negativeStock;
    @SerializedField
    private String currency;
    @SerializedField
    private String costingMethod;
    @SerializedField
    private int amountDecimalNum;
    @SerializedField
    private int numOfTeam;
    @SerializedField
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
