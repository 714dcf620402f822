/*
 * Converts objects to and from JSON through one shared Gson, which Gson allows across threads.
 */
package com.dorsaza.umsicc.driver.mpos.util;

import com.google.gson.Gson;

/**
 * JSON form of the records the reader keeps.
 */
public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static String toJson(Object value) {
		return GSON.toJson(value);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
