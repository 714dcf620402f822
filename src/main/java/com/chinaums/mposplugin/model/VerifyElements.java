/*
 * Orders verification elements by name using String.compareTo, and throws a NullPointerException
 * when either name is null.
 */
package com.chinaums.mposplugin.model;

import android.support.annotation.NonNull;

public class VerifyElements implements Comparable<VerifyElements> {

	public String value;
	public String isVaild;
	public String name;

	@Override
	public int compareTo(@NonNull VerifyElements another) {
		return name.compareTo(another.name);
	}
}
