/*
 * Holds the page-switch animation types, of which only NONE exists.
 */
package com.chinaums.dnyfrgm.fw;

public class PageSwitcherConst {
    public enum AnimType {
        NONE
    }
}
