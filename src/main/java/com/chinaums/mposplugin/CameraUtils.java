/*
 * Reports whether the device has a back or front camera by reading each camera's CameraInfo and
 * comparing its facing value; below Gingerbread, where Camera.getNumberOfCameras does not exist,
 * every check returns false.
 */
package com.chinaums.mposplugin;

import android.hardware.Camera;
import android.os.Build;

public class CameraUtils {
	
	private static boolean hasCameraFacing(int facing) {
		
		if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		
		int numCameras  = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Stops at the first match; a device with no cameras gives false.
		for (int i = 0; i < numCameras ; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasAnyCamera() {
		
		return hasBackCamera() || hasFrontCamera();
	}
	
	public static boolean hasBackCamera() {
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}
	
	public static boolean hasFrontCamera() {
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}
	
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
