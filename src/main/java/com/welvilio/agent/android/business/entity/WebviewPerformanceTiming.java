/*
 * Plain holder for a page's navigation timing: one long base time plus int offsets from it.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A page's navigation timing as the page-timing script reports it, in milliseconds after
 * navigationStart (ns, epoch milliseconds).
 */
public class WebviewPerformanceTiming {

    /**
     * An absolute event time is ns plus a field; for example, ns 5000 and dc 850 give 5850.
     */
    public long ns;
    public int fs;
    public int reqs;
    public int rsps;
    public int rspe;
    public int dl;
    public int di;
    public int dcles;
    public int dclee;
    public int dc;
    public int les;
    public int lee;
    public int ues;
    public int uee;
    public int cs;
    public int ce;
    public int dls;
    public int dle;
    public int rds;
    public int rde;
    public int scs;
}
