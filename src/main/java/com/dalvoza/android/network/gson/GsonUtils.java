package com.dalvoza.android.network.gson;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON 与对象互转
 */
public class GsonUtils {

	private static final Gson GSON = new Gson();

	/** 例：jsonToObject(json, new TypeToken&lt;ResponseBean&lt;X&gt;&gt;(){}.getType()) */
	public static <T> T jsonToObject(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static String objectToJson(Object object) {
		return GSON.toJson(object);
	}
}
