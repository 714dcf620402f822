// Stand-in for the youth banner library (JitPack only): page transition names.
package com.youth.banner;

public class Transformer {

    public static final Class<ZoomOutSlide> ZoomOutSlide = ZoomOutSlide.class;

    /**
     * An empty class here; the library's ZoomOutSlide is a page transformer that animates page
     * changes.
     */
    public static class ZoomOutSlide {
    }
}
