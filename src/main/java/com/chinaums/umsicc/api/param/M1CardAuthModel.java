/*
 * Mutable holder for one sector authentication, filled through its setters; nothing checks the key
 * type, the block or the key text.
 */
package com.chinaums.umsicc.api.param;

/**
 * How to authenticate to a sector of an M1 card: key A (0) or B (1), the block and the key (hex).
 */
public class M1CardAuthModel {

	/**
	 * Any int is accepted, so values other than 0 and 1 are stored unchanged.
	 */
	private int keyType;
	private int blockIndex;
	private String key;

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public void setBlockIndex(int blockIndex) {
		this.blockIndex = blockIndex;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
