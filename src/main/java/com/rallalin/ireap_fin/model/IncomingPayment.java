/*
 * Models a payment received from a customer: a header with company, customer, total amount, card
 * details and audit fields, plus an ordered list of IncomingPaymentLine entries. It is a mutable
 * bean whose setters store the given references directly, so Date objects and the lines list are
 * shared with callers rather than copied. Gson reads and writes the fields marked @Expose when
 * built to require that annotation.
 */
package com.rallalin.ireap_fin.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.Expose;

public class IncomingPayment {

    @Expose
    private Company company;
    @Expose
    private String paymentNo;
    @Expose
    private Date docDate;
    @Expose
    private Partner customer;
    /**
     * Nothing in this class keeps this total equal to the sum of the line amounts; callers must
     * set both.
     */
    @Expose
    private double amount;
    @Expose
    private String method;
    /**
     * With Gson's default naming policy the JSON key comes from the field name, so it is cardname
     * in lower case even though the accessors are getCardName and setCardName.
     */
    @Expose
    private String cardname;
    @Expose
    private String cardno;
    @Expose
    private String approval;
    /**
     * Starts as an empty ArrayList, so getLines returns a usable list until setLines replaces it,
     * possibly with null.
     */
    @Expose
    private List<IncomingPaymentLine> lines = new ArrayList<>();
    /**
     * Defaults to false and changes only through setDeleted.
     */
    @Expose
    private boolean deleted;
    @Expose
    private String createBy;
    @Expose
    private Date createTime;
    @Expose
    private String updateBy;
    @Expose
    private Date updateTime;

    public double getAmount() {
        return amount;
    }

    public String getApproval() {
        return approval;
    }

    public String getCardName() {
        return cardname;
    }

    public String getCardNo() {
        return cardno;
    }

    public Company getCompany() {
        return company;
    }

    public String getCreateBy() {
        return createBy;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Partner getCustomer() {
        return customer;
    }

    public Date getDocDate() {
        return docDate;
    }

    /**
     * Returns the live list, so adding or removing entries through it changes this payment.
     */
    public List<IncomingPaymentLine> getLines() {
        return lines;
    }

    public String getMethod() {
        return method;
    }

    public String getPaymentNo() {
        return paymentNo;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public void setCardName(String cardname) {
        this.cardname = cardname;
    }

    public void setCardNo(String cardno) {
        this.cardno = cardno;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCustomer(Partner customer) {
        this.customer = customer;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public void setLines(List<IncomingPaymentLine> lines) {
        this.lines = lines;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPaymentNo(String paymentNo) {
        this.paymentNo = paymentNo;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
