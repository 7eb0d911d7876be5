/*
 * Converts between JSON text and objects with one shared Gson instance.
 */
package com.dalvoza.android.network.gson;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * JSON 与对象互转
 */
public class GsonUtils {

	private static final Gson GSON = new Gson();

	/**
	 * 例：jsonToObject(json, new TypeToken&lt;ResponseBean&lt;X&gt;&gt;(){}.getType())；
	 * 文本不是这种 JSON（如服务器的错误页）时返回 null
	 */
	public static <T> T jsonToObject(String json, Type type) {
		try {
			// Only JsonSyntaxException is turned into null; other exceptions from Gson still reach
			// the caller.
			return GSON.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public static String objectToJson(Object object) {
		return GSON.toJson(object);
	}
}
