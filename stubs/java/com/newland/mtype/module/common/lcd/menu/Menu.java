// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a node of a reader menu.
package com.newland.mtype.module.common.lcd.menu;

import java.util.ArrayList;
import java.util.List;

public class Menu {

    public String getMenuName() {
        return null;
    }

    public String getECode() {
        return null;
    }

    public boolean isRoot() {
        return false;
    }

    public boolean isLeaf() {
        return getSubMenu().isEmpty();
    }

    public List<? extends Menu> getSubMenu() {
        return new ArrayList<Menu>();
    }
}
