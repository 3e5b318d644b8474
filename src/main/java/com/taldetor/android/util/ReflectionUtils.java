/*
 * Reads public static fields by name through reflection; any failure is logged and turned into
 * null, so callers test for null instead of catching.
 */
package com.taldetor.android.util;

import com.taldetor.android.L;

/**
 * Reads static fields that older platforms may lack; null when the field is not there.
 */
public class ReflectionUtils {

	public static Integer getStaticFieldAsInteger(Class<?> clazz, String field) {
		Object value = getStaticField(clazz, field);
		// A value that is not a Number, such as a String, also gives null, and wider numbers are
		// narrowed by intValue.
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	public static String getStaticFieldAsString(Class<?> clazz, String field) {
		Object value = getStaticField(clazz, field);
		return value == null ? null : value.toString();
	}

	private static Object getStaticField(Class<?> clazz, String field) {
		try {
			return clazz.getField(field).get(null);
		} catch (Exception e) {
			L.w("ReflectionUtils - no static field ", clazz.getName(), ".", field);
			return null;
		}
	}
}
