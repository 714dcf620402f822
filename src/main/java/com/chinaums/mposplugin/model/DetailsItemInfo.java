/*
 * Holds an id, name and value triple; its toString prints all three under a fixed label.
 */
package com.chinaums.mposplugin.model;

public class DetailsItemInfo {
	public String id;
	public String name;
	public String value;
	@Override
	public String toString() {
		return "BalanceOrderItemInfo [id=" + id + ", name=" + name + ", value="
				+ value + "]";
	}
}
