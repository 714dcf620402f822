/*
 * List of NetRecords that NetRecordManager fills one at a time, writes out as JSON with Gson and
 * reads back from JSON, where the field name records is the JSON key. addRecord, addRecords and
 * clear are synchronized on this object.
 */
package com.welvilio.netbackup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetResultBackup
{
    private List<NetRecord> records = new ArrayList<NetRecord>();

    /**
     * Returns the live list, not a copy, so callers iterate or change it without holding this
     * object's lock.
     */
    public final List<NetRecord> getRecords()
    {
        return records;
    }

    public final synchronized boolean addRecord(NetRecord r)
    {
        return records.add(r);
    }

    /**
     * Null or empty input returns false without touching the list.
     */
    private synchronized boolean addRecords(List<NetRecord> records)
    {
        if (records == null || records.isEmpty()) {
            return false;
        }
        return this.records.addAll(records);
    }

    /**
     * Synchronized, like the add methods, so it holds this object's lock while clearing.
     */
    public final synchronized void clear()
    {
        records.clear();
    }


    @Override
    public String toString()
    {
        return "NetResultBackup [records=" + records + "]";
    }

    public NetResultBackup()
    {

    }

    private NetResultBackup(NetRecord[] records)
    {
        this();
        if (records == null || records.length == 0) {
            return;
        }
        // addAll copies the elements into the ArrayList, so later changes to the array do not
        // reach this list.
        List<NetRecord> realRecords = Arrays.asList(records);
        this.records.addAll(realRecords);
    }

    private NetResultBackup(List<NetRecord> records)
    {
        this();
        if (records == null || records.isEmpty()) {
            return;
        }
        this.records.addAll(records);
    }


}
