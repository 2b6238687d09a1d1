/*
 * Models one line of an incoming payment, tying an amount to an invoice number and a store, with
 * the same deleted flag and audit fields as its header. It is a plain mutable bean;
 * IncomingPayment keeps these in its lines list.
 */
package com.rallalin.ireap_fin.model;

import java.util.Date;

import com.google.gson.annotations.Expose;

public class IncomingPaymentLine {

    @Expose
    private String invNo;
    /**
     * Defaults to 0 and is not checked for uniqueness or order within the parent's list; callers
     * assign it.
     */
    @Expose
    private int lineNo;
    /**
     * Each line holds its own Store reference, so lines of one payment may point at different
     * stores.
     */
    @Expose
    private Store store;
    @Expose
    private double amount;
    @Expose
    private boolean deleted;
    @Expose
    private String createBy;
    /**
     * Stored by reference, so mutating the Date passed to setCreateTime later also changes this
     * line's value.
     */
    @Expose
    private Date createTime;
    @Expose
    private String updateBy;
    @Expose
    private Date updateTime;

    public double getAmount() {
        return amount;
    }

    public String getCreateBy() {
        return createBy;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getInvNo() {
        return invNo;
    }

    public int getLineNo() {
        return lineNo;
    }

    public Store getStore() {
        return store;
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

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setInvNo(String invNo) {
        this.invNo = invNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
