/*
 * Carries the three parts of one page payload: PD is a single object, RD holds one entry per
 * resource and ED holds one string list per script error. Every field is private and reached only
 * through accessors. No value is checked, so any part may be null, and any number may be 0.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * The page data the page-timing script sends: PD the page timing, RD the resources, ED the
 * script errors (each a list of strings).
 */
public class ReceivedData {

    /**
     * All three start as null and stay null until their setter runs.
     */
    private PDBean PD;
    private List<RDBean> RD;
    /**
     * No position inside an inner list is interpreted in this class; the strings are passed on as
     * they are.
     */
    private List<List<String>> ED;

    public PDBean getPD() {
        return PD;
    }

    public void setPD(PDBean pd) {
        this.PD = pd;
    }

    public List<RDBean> getRD() {
        return RD;
    }

    public void setRD(List<RDBean> rd) {
        // The setter keeps the caller's list object itself, so later changes to that list show
        // through getRD; the same holds for setED.
        this.RD = rd;
    }

    public List<List<String>> getED() {
        return ED;
    }

    public void setED(List<List<String>> ed) {
        this.ED = ed;
    }

    /**
     * Page timing (milliseconds after ns), page id, URL, script error count and page size.
     */
    public static class PDBean {

        /**
         * PDBean has no setters, so its private fields can change only by reflection; otherwise
         * they keep their defaults of null strings and 0 numbers.
         */
        private String pvid;
        private String url;
        /**
         * ns is the long base time, and each int field is a millisecond offset from it, so an
         * absolute time is ns plus the offset. For example, ns 1000000 and reqs 120 give 1000120.
         */
        private long ns;
        /**
         * A 0 offset reads the same whether the event happened exactly at ns or was never filled
         * in.
         */
        private int fs, reqs, rsps, rspe, dl, di, dcles, dclee, dc, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs, jen, pfl;

        public String getPvid() { return pvid; }
        public String getUrl() { return url; }
        public long getNs() { return ns; }
        public int getFs() { return fs; }
        public int getReqs() { return reqs; }
        public int getRsps() { return rsps; }
        public int getRspe() { return rspe; }
        public int getDl() { return dl; }
        public int getDi() { return di; }
        public int getDcles() { return dcles; }
        public int getDclee() { return dclee; }
        public int getDc() { return dc; }
        public int getLes() { return les; }
        public int getLee() { return lee; }
        public int getUes() { return ues; }
        public int getUee() { return uee; }
        public int getCs() { return cs; }
        public int getCe() { return ce; }
        public int getDls() { return dls; }
        public int getDle() { return dle; }
        public int getRds() { return rds; }
        public int getRde() { return rde; }
        public int getScs() { return scs; }
        public int getJen() { return jen; }
        public int getPfl() { return pfl; }
    }

    /**
     * One resource's Resource Timing entry.
     */
    public static class RDBean {

        /**
         * Like PDBean, RDBean has no setters; its fields keep null or 0 unless they are written
         * reflectively.
         */
        private String name;
        private String rt;
        private String nhp;
        /**
         * These timings are double, which keeps fractional milliseconds, unlike PDBean's int
         * offsets.
         */
        private double st, dr, fs, dls, dle, cs, ce, scs, reqs, rsps, rspe;
        /**
         * These three are long integers, unlike the double timings above.
         */
        private long ts, ens, des;

        public String getName() { return name; }
        public String getRt() { return rt; }
        public String getNhp() { return nhp; }
        public double getSt() { return st; }
        public double getDr() { return dr; }
        public double getFs() { return fs; }
        public double getDls() { return dls; }
        public double getDle() { return dle; }
        public double getCs() { return cs; }
        public double getCe() { return ce; }
        public double getScs() { return scs; }
        public double getReqs() { return reqs; }
        public double getRsps() { return rsps; }
        public double getRspe() { return rspe; }
        public long getTs() { return ts; }
        public long getEns() { return ens; }
        public long getDes() { return des; }
    }
}
