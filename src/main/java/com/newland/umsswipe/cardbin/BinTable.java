/*
 * Holds one bank name with its list of bin strings, filled through addBin and emptied together
 * with the bank by crean so the same object can be refilled.
 */
package com.newland.umsswipe.cardbin;

import java.util.ArrayList;
import java.util.List;

public class BinTable {
    private String	      bank;
    private List<String>	bins	= new ArrayList<String>();

    public void addBin(String bin) {
        this.bins.add(bin);
    }

    public void crean() {
        this.bins.clear();
        this.bank = null;
    }

    public String getBank() {
        return bank;
    }

    public List<String> getBins() {
        // Returns the live list, so changes made by the caller change this table.
        return bins;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (String pan : this.bins) {
            sb.append(pan)
            .append(",");
        }
        // A comma follows every bin, including the last, so bins "62" and "48" give PAN=62,48, and
        // no bins give PAN= with nothing after it.
        return "BinTable [bank=" + bank + ", PAN=" + sb.toString() + "]";
    }
}
