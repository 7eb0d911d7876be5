/*
 * Stores values in one named SharedPreferences file and picks the typed setter or getter from the
 * runtime class of the value or default. Objects go through Java serialization and are saved as
 * Base64 text under a single key; getEntity reverses this. Every write uses commit, which waits
 * until the file is written. Errors while serializing or restoring are logged and swallowed.
 */
package com.dalvoza.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences 封装：按值的类型存取；可序列化的对象以 Base64 文字保存。
 */
public class SharedPrefsUtils {

	private final SharedPreferences mSharedPreferences;

	/**
	 * Protected, so instances come from subclasses or the same package; fileName and mode go
	 * straight to getSharedPreferences.
	 */
	protected SharedPrefsUtils(Context context, String fileName, int mode) {
		mSharedPreferences = context.getSharedPreferences(fileName, mode);
	}

	/** 按 value 的类型（String/Boolean/Integer/Long/Float）保存；null 或其他类型按 String 保存 */
	public void putObject(String key, Object value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Any other type is saved as text, so a Double 1.5 comes back only as the String "1.5"
			// and must be read with a String or null default.
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}

	/** 按 defValue 的类型读取，不存在时返回 defValue；defValue 为 null 时按 String 读取 */
	public Object getObject(String key, Object defValue) {
		if (defValue instanceof Boolean) {
			// A default of a different type from the stored value makes SharedPreferences throw
			// ClassCastException.
			return mSharedPreferences.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Integer) {
			return mSharedPreferences.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Long) {
			return mSharedPreferences.getLong(key, (Long) defValue);
		} else if (defValue instanceof Float) {
			return mSharedPreferences.getFloat(key, (Float) defValue);
		}
		return mSharedPreferences.getString(key, defValue == null ? null : defValue.toString());
	}

	/**
	 * 保存可序列化对象（Java 序列化后 Base64）。
	 * @param entity 须实现 Serializable
	 */
	public void putEntity(Object entity, String key) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// For an entity that is not Serializable, writeObject throws NotSerializableException,
			// which is an IOException, so nothing is saved.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(entity);
			oos.close();
		} catch (IOException e) {
			LogUtils.e(SharedPrefsUtils.class, e.getMessage());
			return;
		}
		mSharedPreferences.edit()
				.putString(key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))
				.commit();
	}

	/** 读取 putEntity 保存的对象，不存在或无法还原时返回 defValue */
	public Object getEntity(String key, Object defValue) {
		String text = mSharedPreferences.getString(key, null);
		if (StringUtils.isEmpty(text)) {
			return defValue;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			LogUtils.e(SharedPrefsUtils.class, e.getMessage());
			return defValue;
		}
	}

	public void remove(String key) {
		mSharedPreferences.edit().remove(key).commit();
	}

	public void clear() {
		mSharedPreferences.edit().clear().commit();
	}
}
