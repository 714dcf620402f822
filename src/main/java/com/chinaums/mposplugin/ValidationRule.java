/*
 * A contract for a named check on a value that exposes an error message.
 */
package com.chinaums.mposplugin;

public interface ValidationRule<T>{
	String getName();
	boolean validate(T t);
	String getErrorMessage();
}
