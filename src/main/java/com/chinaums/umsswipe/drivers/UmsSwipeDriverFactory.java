/*
 * Builds a card-reader driver from a numeric driver type. The UFramework type comes from
 * UMSSwipeICCImpl.getInstance. Every other value, including Dummy and the types without a case,
 * creates a NewlandMe30Pos, with Bluetooth or USB chosen for two of the types. Each returned
 * driver gets a no-op delegate installed, so callers must set their own before they can receive
 * events.
 */
package com.chinaums.umsswipe.drivers;

import android.content.Context;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.xgdswipe.apiimpl.UMSSwipeICCImpl;
import com.newland.umsswipe.impl.NewlandMe30Pos;
import com.newland.umsswipe.log.RunningModel;

/**
 * 驱动工厂。
 */

public class UmsSwipeDriverFactory
{
    //IBoxPay
    public static final int iBoxPay		 	= 0;	// iBoxPay
    public static final int Sunyard 		= 1;	// 银通
    public static final int NewLand 		= 2;	// 新大陆
    public static final int GJack	 		= 3;	// GJack
    public static final int NewLand2 		= 4;	// 新大陆2
    public static final int NewLand2BlueTooth = 5;	// IC2蓝牙
    public static final int LandiumBlueTooth = 6;	// ME30蓝牙
    public static final int BaifuBlueTooth	 = 7;	// 百富蓝牙
    public static final int NewLand2IC	 	= 8;	// IC2来杯
    public static final int SunyardBlueTooth = 9;	// 银通MH58
    public static final int NativeService	 = 10;
    public static final int UFramework		 = 11;
    public static final int NewLand2USB		 = 12;
    public static final int Dummy			 = -1;

    /**
     * Copied into the Newland logging flag each time a Newland driver is created, so a change
     * takes effect only at the next such creation.
     */
    public static boolean canPrintLog = false;
    
    public static UMSSwipeICC newDriverInstance(int driverType, Context ctx) {
        UMSSwipeICC driver;
        switch (driverType){
            case NativeService:
            	driver = new NewlandMe30Pos(ctx);
            	RunningModel.isDebugEnabled = UmsSwipeDriverFactory.canPrintLog;
				break;
            case UFramework:
            	// This path leaves the logging flag untouched.
            	driver = UMSSwipeICCImpl.getInstance(ctx);
                break;
            case NewLand2BlueTooth:
            	driver = new NewlandMe30Pos(ctx, UMSSwipeBasic.ConnectionMode.BLUETOOTH);
            	RunningModel.isDebugEnabled = UmsSwipeDriverFactory.canPrintLog;
            	break;
            case NewLand2USB:
            	driver = new NewlandMe30Pos(ctx, UMSSwipeBasic.ConnectionMode.USB_CABLE);
            	RunningModel.isDebugEnabled = UmsSwipeDriverFactory.canPrintLog;
            	break;
            // Types 0 to 4, 6 to 9 and -1 all land here and get the Newland driver in its default
            // mode.
            default:
            	driver = new NewlandMe30Pos(ctx);
            	RunningModel.isDebugEnabled = UmsSwipeDriverFactory.canPrintLog;
            	break;
        }
        //设置空delegate
        driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
        return driver;
    }
}
