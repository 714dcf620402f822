// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a menu.
package com.newland.mtype.module.common.lcd.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuRoot extends Menu {

    private final List<MenuObj> subMenus = new ArrayList<MenuObj>();

    public static MenuRoot newInstance() {
        return new MenuRoot();
    }

    public void addSubMenu(MenuObj menu) {
        subMenus.add(menu);
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public List<MenuObj> getSubMenu() {
        return subMenus;
    }
}
