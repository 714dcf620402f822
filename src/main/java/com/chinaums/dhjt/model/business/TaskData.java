/*
 * Serializable holder for one task order: number, status and date strings, contact name and phone,
 * address, and a position given as latitude and longitude.
 */
package com.chinaums.dhjt.model.business;

import java.io.Serializable;

/**
 * 任务(T074)中的一条订单
 */
public class TaskData implements Serializable {
    private String orderno;
    /**
     * status is kept as a raw string code; this class does no mapping to text.
     */
    private String status;
    private String orderdate;
    private String address;
    private String people;
    private String peopletel;
    /**
     * Both coordinates are primitive doubles, so an unset position reads as 0.0, 0.0 rather than
     * null.
     */
    private double latitude;
    private double longitude;

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(String orderdate) {
        this.orderdate = orderdate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPeople() {
        return people;
    }

    public void setPeople(String people) {
        this.people = people;
    }

    public String getPeopletel() {
        return peopletel;
    }

    public void setPeopletel(String peopletel) {
        this.peopletel = peopletel;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
