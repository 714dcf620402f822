/*
 * Builds CommSetting objects, either from built-in defaults or from a given AudioCommParam. When
 * none is given, it loads one from the bundled XML resource under the audio element.
 */
package com.dorsaza.robert.comm.setting;

import com.dorsaza.robert.comm.control.Logger;

/**
 * This class takes responsible for creating CommSetting. 
 * try to load xml for creating CommPrams,and it require the given xml is exist ,
 * if you do not modify any params, default setting file path is com/dorsaza/robert/comm/setting/CommParams.xml
 */
public class CommSettingFactory {
	public final static String LOG_FILE_NAME = "I-CSettingFactory.txt";
	
	private final static String AUDIO_NAME = "audio";
	private final static String DEFAULT_PARAMS_PATH = "com/dorsaza/robert/comm/setting/CommParams.xml";
	private final static String M15_PARAMS_PATH = "com/dorsaza/robert/comm/setting/M15CommParams.xml";
	
	private static final String BUILD_BRAND = android.os.Build.BRAND;
	private static final String BUILD_MODEL = android.os.Build.MODEL;
	private static final String BUILD_MANUFACTURER = android.os.Build.MANUFACTURER;


	public static CommSetting createSetting() {
		// Skips the XML entirely and uses AudioCommParam defaults.
		return new CommSetting();
	}

	public static CommSetting createSetting(AudioCommParam initParam) {
		
		String fileName = DEFAULT_PARAMS_PATH;
		CommSetting setting = null;
		Logger.shareInstance().writeLog(LOG_FILE_NAME, "create argument = " + initParam );
		if (initParam == null) {
			
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "create path = " + fileName);
			
			CommParamLoader loader = new CommParamLoader(AUDIO_NAME);
			
			// The loader returns null when the resource is missing, when no phone entry matches
			// this device, or when parsing fails, and CommSetting then falls back to default
			// parameters. The cast throws ClassCastException if the class attribute names a class
			// that is not an AudioCommParam.
			initParam =  (AudioCommParam)loader.loadFromResource(fileName);
		}

		setting = new CommSetting(initParam);
	
		Logger.shareInstance().writeLog(LOG_FILE_NAME, "create setting = " + setting);
		return setting;
	}
}
