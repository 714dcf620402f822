/*
 * Maps reader status words to fixed Chinese messages in a static table filled once at class load
 * and only read afterwards.
 */
package com.dorsaza.umsicc.driver.error;

import java.util.HashMap;
import java.util.Map;

/**
 * What the reader's status words mean.
 */
public class ErrorMessages {

	private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

	static {
		MESSAGES.put(0x6A80, "数据格式错误");
		MESSAGES.put(0x6D00, "指令不支持");
		MESSAGES.put(0x6985, "使用条件不满足");
		MESSAGES.put(0x8E01, "操作超时");
		MESSAGES.put(0x8E02, "用户取消");
		MESSAGES.put(0x8E03, "卡片不支持");
		MESSAGES.put(0x8E04, "读卡失败");
		MESSAGES.put(0x8E05, "无卡");
		MESSAGES.put(0x8E10, "交易被拒绝");
		MESSAGES.put(0x8E22, "行业标识不存在");
		MESSAGES.put(0x8E30, "记录不存在");
		MESSAGES.put(0x8E53, "卡片已下电");
	}

	/** The text of the status word; null for one it does not know. */
	public static String getMessage(int statusWord) {
		// The int is boxed to an Integer key, so 0x6A80 finds its entry, while an unlisted word
		// such as 0x1234 returns null and callers need their own fallback.
		return MESSAGES.get(statusWord);
	}
}
