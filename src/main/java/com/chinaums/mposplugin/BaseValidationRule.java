/*
 * Holds the name and error message that subclass rules assign and that the interface getters
 * return.
 */
package com.chinaums.mposplugin;

public abstract class BaseValidationRule<T> implements ValidationRule<T>{
	protected String name = "";
	protected String errorMessage = "";

	@Override
	public String getName(){
		return name;
	}
	
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}
