/*
 * Single-method interface: implementers supply a String through getText.
 */
package com.chinaums.mposplugin;

public interface TextProvider {
	public String getText();
}
