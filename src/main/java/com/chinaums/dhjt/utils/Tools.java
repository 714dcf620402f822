/*
 * Static helpers: an upper-case hex MD5 digest used for request signatures, creating a directory
 * path, confirming and placing a phone call, and cutting a string to a byte budget measured in
 * GBK.
 */
package com.chinaums.dhjt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Tools {
	/**
	 * Returns 32 upper-case hex characters, or null if hashing fails. The bytes come from the
	 * platform default charset.
	 */
	public static final String md5(String sMessage) {
		char[] HEXCHAR={'0','1','2','3','4','5','6','7','8','9',
				'A','B','C','D','E','F'};
		try{
			byte[] btInput = sMessage.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The high nibble comes first. The mask drops sign extension: byte 0xA5 (-91) >>>
				// 4 is 0x0FFFFFFA, & 0xf gives 0xA, and the low nibble gives 5, so "A5".
				str[k++] = HEXCHAR[byte0 >>> 4 & 0xf];
				str[k++] = HEXCHAR[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	
	}

	
	/**
	 * Returns true when the path already exists or mkdirs creates it; false only when creation
	 * fails.
	 */
	public static boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);
		if (!file.exists()) {
			if (file.mkdirs()) {
				return true;
			} else
				return false;
		}
		return true;
	}
	/**
	 * Does nothing for a null or empty phone. ACTION_CALL dials at once after confirmation, which
	 * on Android needs the CALL_PHONE permission.
	 */
	public static void telPhone(final Context context,final String phone){
		
		if(TextUtils.isEmpty(phone)){
			return;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage("确定拨打电话"+phone+"吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));  
	                context.startActivity(intent);  
				
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();  
				
			}
		});
		builder.create().show();
	}
	/**
	 * Returns the longest prefix whose GBK byte length is at most f, or null for null or empty
	 * input. Example: "ab中文" with f=3 counts 1, 2, then 4 at 中, so it stops and returns "ab".
	 */
	public static String substring(String str, int f) {

		if (TextUtils.isEmpty(str)) return null;

		StringBuilder result = new StringBuilder();

		int tempLen = 0;

		char[] chs = str.toCharArray();

		for (char ch : chs) {

			try {

				// If GBK is unsupported, the character adds nothing to tempLen and is kept.
				tempLen += String.valueOf(ch).getBytes("GBK").length;

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

			}

			if (tempLen > f) break;

			result.append(ch);

		}

		return result.toString();

	}
}
