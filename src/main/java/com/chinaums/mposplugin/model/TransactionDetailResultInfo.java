/*
 * Plain holder of an index, key, value, name and a demo-flag string.
 */
package com.chinaums.mposplugin.model;

public class TransactionDetailResultInfo {
	public String index;
	public String key;
	public String value;
	public String name;
	public String isDemoFlag;
}
