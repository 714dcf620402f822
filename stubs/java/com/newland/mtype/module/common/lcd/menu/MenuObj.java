// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a menu entry.
package com.newland.mtype.module.common.lcd.menu;

public class MenuObj extends Menu {

    private final String name;
    private final String value;

    private MenuObj(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static MenuObj createButtonMenu(String name, String value) {
        return new MenuObj(name, value);
    }

    @Override
    public String getMenuName() {
        return name;
    }

    @Override
    public String getECode() {
        return value;
    }
}
