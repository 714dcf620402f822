/*
 * Menu entry with a name, id, icon value and the FunctionPage it opens. It is Parcelable and
 * writes its page as a nested parcelable. Equality and hashing use only menuId, so collections
 * treat entries with the same id as one.
 */
package com.chinaums.dhjt.model.page;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主页菜单项，按菜单编号判等
 */
public class MainMenuItem implements Parcelable {
    private String menuName;
    private String menuId;
    private int menuIcon;
    /**
     * A new item already has an empty page, so getPage returns non-null unless setPage(null) was
     * called.
     */
    private FunctionPage page = new FunctionPage();

    public MainMenuItem() {
    }

    protected MainMenuItem(Parcel in) {
        menuName = in.readString();
        menuId = in.readString();
        menuIcon = in.readInt();
        // FunctionPage's class loader is passed so the nested page can be found when reading. This
        // read must come after the three fields written before it.
        page = in.readParcelable(FunctionPage.class.getClassLoader());
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public void setMenuIcon(int menuIcon) {
        this.menuIcon = menuIcon;
    }

    public FunctionPage getPage() {
        return page;
    }

    public void setPage(FunctionPage page) {
        this.page = page;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MainMenuItem)) {
            return false;
        }
        String other = ((MainMenuItem) o).menuId;
        // Name, icon and page are ignored, e.g. two items with id 01 but different names are
        // equal.
        return menuId == null ? other == null : menuId.equals(other);
    }

    @Override
    public int hashCode() {
        return menuId == null ? 0 : menuId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(menuName);
        dest.writeString(menuId);
        dest.writeInt(menuIcon);
        dest.writeParcelable(page, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MainMenuItem> CREATOR = new Creator<MainMenuItem>() {
        @Override
        public MainMenuItem createFromParcel(Parcel in) {
            return new MainMenuItem(in);
        }

        @Override
        public MainMenuItem[] newArray(int size) {
            return new MainMenuItem[size];
        }
    };
}
