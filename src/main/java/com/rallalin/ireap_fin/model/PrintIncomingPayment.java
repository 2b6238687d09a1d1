/*
 * Bundles one IncomingPayment with the company and printer settings a print request needs: printer
 * name, model, address and an image path. Fields are independent references set through setters,
 * and Gson reads or writes those marked @Expose.
 */
package com.rallalin.ireap_fin.model;

import com.google.gson.annotations.Expose;

public class PrintIncomingPayment {
    /**
     * Separate from incomingPayment.getCompany(); nothing here makes the two agree, so either may
     * be null or differ.
     */
    @Expose
    private Company company;
    @Expose
    private IncomingPayment incomingPayment;
    @Expose
    private String printerName;
    @Expose
    private String printerModel;
    @Expose
    private String printerAddress;
    /**
     * A plain String path; nothing checks that it exists or points at an image.
     */
    @Expose
    private String pathImage;

    public Company getCompany() {
        return company;
    }

    public IncomingPayment getIncomingPayment() {
        return incomingPayment;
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

    public void setIncomingPayment(IncomingPayment incomingPayment) {
        this.incomingPayment = incomingPayment;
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
