/*
 * Bundles many IncomingPayment records for one report print, with the company, a date period label
 * and the same printer settings as PrintIncomingPayment. It is a mutable bean, and Gson reads or
 * writes the fields marked @Expose.
 */
package com.rallalin.ireap_fin.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;

public class PrintReportIncomingPayment {

    @Expose
    private Company company;
    /**
     * Kept as text rather than dates, and nothing here checks that the payments in lines fall
     * inside it.
     */
    @Expose
    private String datePeriod;
    /**
     * Each entry is a whole IncomingPayment with its own lines; the list starts empty and getLines
     * returns it live, so changes through the getter alter this report.
     */
    @Expose
    private List<IncomingPayment> lines = new ArrayList<>();
    @Expose
    private String printerName;
    @Expose
    private String printerModel;
    @Expose
    private String printerAddress;
    @Expose
    private String pathImage;

    public Company getCompany() {
        return company;
    }

    public String getDatePeriod() {
        return datePeriod;
    }

    public List<IncomingPayment> getLines() {
        return lines;
    }

    public String getPathImage() {
        return pathImage;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setDatePeriod(String datePeriod) {
        this.datePeriod = datePeriod;
    }

    public void setLines(List<IncomingPayment> lines) {
        this.lines = lines;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }
}
