/*
 * Lets a subclass apply an orientation through setOrientation once per activity instance. onCreate
 * makes that call with 0, and the orientationSet flag, which is never cleared, makes later
 * configuration changes skip it.
 */
package com.chinaums.mposplugin.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.chinaums.mposplugin.LogUtil2;

public abstract class AutoOrientationActivity extends BaseActivity {
	
	private boolean orientationSet = false;
	
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		LogUtil2.info("baseactivity onCreate");
         
		// Zero goes in here rather than a Configuration value, and it sets the flag, so a subclass
		// only ever receives this call.
		applyOrientationOnce(0);
			
	}
	
	public void onConfigurationChanged(Configuration newConfig) {   
        super.onConfigurationChanged(newConfig);       
        applyOrientationOnce(newConfig.orientation);
    }   
      

	// Only the first orientation reported is applied.
	private void applyOrientationOnce(int orientation) {
		
		if(orientationSet)
			return;
		
		setOrientation(orientation);
		orientationSet = true;
	}
	

	protected abstract void setOrientation(int orientation);
	
	public void onDestroy() {
		super.onDestroy();
		
		LogUtil2.info("baseactivity onDestroy");
	}
}
