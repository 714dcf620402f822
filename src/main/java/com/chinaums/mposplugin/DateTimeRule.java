/*
 * Checks that a string parses as a strict yyyy-MM-dd HH:mm:ss date-time and reports a fixed error
 * message when it does not. Its empty name adds nothing to a RuleChain summary.
 */
package com.chinaums.mposplugin;

import java.text.SimpleDateFormat;

/**
 * 验证时间字符串格式（yyyy-MM-dd HH:mm:ss）的规则
 */
public class DateTimeRule extends BaseValidationRule<String>{

	public DateTimeRule(){
		this.name = "";
		this.errorMessage = "\u65f6\u95f4\u683c\u5f0f\u9519\u8bef";
	}
	
	@Override
	public boolean validate(String field) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			// Non-lenient mode rejects out-of-range values such as month 13 instead of rolling
			// them over into the next year.
			sdf.setLenient(false);
			sdf.parse(field);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
