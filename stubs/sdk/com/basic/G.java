/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 * G marshals the SDK's com.xm.javaclass structs to and from bytes.
 */
package com.basic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Struct layout: the public byte[] and int fields in the order of the number in their
 * "st_N_" names; a byte[] is copied as it is, an int takes 4 bytes little-endian.
 */
public class G {

	/** Writes value (UTF-8) into dst, NUL-padded and cut to leave a closing NUL. */
	public static void SetValue(byte[] dst, String value) {
		Arrays.fill(dst, (byte) 0);
		if (value == null) {
			return;
		}
		byte[] src = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length - 1));
	}

	/** The text in bytes[offset, offset + length) up to the first NUL. */
	public static String BytesToStr(byte[] bytes, int offset, int length) {
		int end = offset;
		while (end < offset + length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
	}

	public static byte[] ObjToBytes(Object obj) {
		List<Field> fields = structFields(obj.getClass());
		try {
			int size = 0;
			for (Field field : fields) {
				size += field.getType() == int.class ? 4 : ((byte[]) field.get(obj)).length;
			}
			ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
			for (Field field : fields) {
				if (field.getType() == int.class) {
					buffer.putInt(field.getInt(obj));
				} else {
					buffer.put((byte[]) field.get(obj));
				}
			}
			return buffer.array();
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Fills obj's fields from data, as far as data reaches. */
	public static void BytesToObj(Object obj, byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		try {
			for (Field field : structFields(obj.getClass())) {
				if (field.getType() == int.class) {
					if (buffer.remaining() < 4) {
						return;
					}
					field.setInt(obj, buffer.getInt());
				} else {
					byte[] value = (byte[]) field.get(obj);
					if (buffer.remaining() < value.length) {
						return;
					}
					buffer.get(value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<Field> structFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())
					&& (field.getType() == int.class || field.getType() == byte[].class)) {
				fields.add(field);
			}
		}
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return Integer.compare(index(a), index(b));
			}
		});
		return fields;
	}

	/** N in "st_N_name". */
	private static int index(Field field) {
		String name = field.getName();
		return Integer.parseInt(name.substring(3, name.indexOf('_', 3)));
	}
}
