/*
 * Runs ValidationRules on one value in the order they were added. It joins the non-empty messages
 * of failing rules with commas after a "[name]:" prefix. Each validate call clears and refills the
 * buffer that getErrorMessage returns.
 */
package com.chinaums.mposplugin;

import java.util.ArrayList;

/*
 * 链式调用类
 * 将若干个单个ValidationRule子类“链”起来
 */
public class RuleChain<T>{
	private ArrayList<ValidationRule<T>> rules = new ArrayList<ValidationRule<T>>();
	/**
	 * Runs parallel to rules: entry i says whether rule i still runs after an earlier rule failed.
	 */
	private ArrayList<Boolean> continueOnFail = new ArrayList<Boolean>();
	private StringBuffer messageBuffer = new StringBuffer();
	private String separator = ",";
	private String summary = "";
	private String name = "";
	
	public RuleChain(){
		
	}
	
	public RuleChain(String name){
		this.name = name;
		this.summary += "[" + name + "]:";
	}
	
	public RuleChain<T> add(ValidationRule<T> rule){
		return add(rule, false);
	}
	
	public RuleChain<T> add(ValidationRule<T> rule, boolean continueOnFail){
		if(rule == null)
			throw new NullPointerException("\u6821\u9a8c\u89c4\u5219\u4e3anull");
		
		rules.add(rule);
		this.continueOnFail.add(continueOnFail);
		
		String name = rule.getName();
		if(name != null && name.length() > 0){
			if(rules.size() > 1){
				this.summary += separator;
			}
			this.summary += name;
		}
		
		return this;
	}
	
	public boolean validate(T t){
		messageBuffer.setLength(0);
		// With the no-arg constructor the name is empty, so the prefix is "[]:". The prefix is
		// written even when every rule passes.
		messageBuffer.append("[" + name + "]:");
		
		int ruleCounts = rules.size();
		int errorMessageCount = 0;
		boolean valid = true;
		for(int i=0; i<ruleCounts; i++){
			// Example: rules A, B and C with flags false, true and false. If A fails, B still runs
			// and the loop stops before C. The first rule's flag never matters, because valid
			// starts true.
			if(!continueOnFail.get(i) && !valid)
				break;
			
			if(rules.get(i).validate(t))
				continue;
			
			String message = rules.get(i).getErrorMessage();
			if(message.length() != 0){
				if(errorMessageCount > 0)
					messageBuffer.append(separator);
				messageBuffer.append(message);
				errorMessageCount ++;
			}
			valid = false;
		}
		
		return valid;
	}
	
	public String getErrorMessage(){
		return messageBuffer.toString();
	}
}
