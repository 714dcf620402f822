// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader screen.
package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import java.util.concurrent.TimeUnit;

public interface LCD extends Module {

    void clearScreen();

    void drawWithinTime(String text, int seconds);

    void setLanguage(NewlandMe30PosLanguage.LanguageType language);

    LoadMenuResult loadMenu(MenuRoot menu, int menuNo, byte[] title, byte[] extra, long timeout, TimeUnit unit);

    LoadMenuResult loadMenu(MenuRoot menu, long timeout, TimeUnit unit);

    String launchMenu(long timeout, TimeUnit unit);
}
