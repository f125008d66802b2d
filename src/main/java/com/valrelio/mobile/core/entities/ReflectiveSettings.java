package com.valrelio.mobile.core.entities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import app.util3.AppLog;
import app.util3.DeviceAndParseUtils;

/**
 * Convenience class with some reflection-based methods to access fields, names,
 * and values Use only when needed -- otherwise explicit methods are better
 * solution!!
 * 
 */
public class ReflectiveSettings {

	/**
	 * Reads name/value line pairs as written by store. It stops at end of stream or at a name with
	 * no value line. Each name must be a public field, or setValue throws IllegalStateException.
	 */
	protected void restore(InputStream input) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(input));

		String name;
		String value;

		while ((name = in.readLine()) != null && (value = in.readLine()) != null) {
			setValue(name, value);
		}

		in.close();
	}

	/**
	 * getField finds only public fields, including inherited ones.
	 */
	public void setValue(String fieldName, String fieldValue) {
		try {
			Field field = getClass().getField(fieldName);
			setValue(field, fieldValue);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException("ERROR setValue: " + e);
		}
	}

	public void setValue(Field field, String fieldValue) {
		if (field == null || fieldValue == null) {
			return;
		}

		Class<?> clazz = field.getType();

		Object value = fieldValue;
		field.setAccessible(true);
		if (!clazz.equals(String.class)) {
			// parse value to specific Class if it is not a String
			value = null;
			if (clazz.isArray()) {
				// Array fields get the string's bytes in the platform default charset.
				value = fieldValue.getBytes();
			} else if (clazz.equals(Boolean.class)
					|| clazz.equals(boolean.class)) {
				// A one-character boolean is true unless it is "0", so "1" and "x" give true.
				// Longer text goes to parseBoolean, which is true only for "true" in any case.
				if (fieldValue.length() == 1) {
					value = !"0".equals(fieldValue);
				} else {
					value = Boolean.parseBoolean(fieldValue);
				}
			} else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
				value = DeviceAndParseUtils.parseIntOr(fieldValue, 0);
			} else if (clazz.equals(Long.class) || clazz.equals(long.class)) {
				// Long fields are parsed as long with a 0 fallback.
				value = parseLongOrZero(fieldValue);
			} else if (clazz.equals(Float.class) || clazz.equals(float.class)) {
				value = DeviceAndParseUtils.parseFloatOrZero(fieldValue);
			} else if (clazz.equals(Double.class) || clazz.equals(double.class)) {
				value = DeviceAndParseUtils.parseDoubleOrZero(fieldValue);
			} else if (clazz.equals(Short.class) || clazz.equals(short.class)) {
				value = (short) DeviceAndParseUtils.parseIntOr(fieldValue, 0);
			} else if (clazz.equals(Character.class)
					|| clazz.equals(char.class)) {
				// An empty value for a char field throws StringIndexOutOfBoundsException.
				value = fieldValue.charAt(0);
			}
		}

		// Field types not listed leave value null, so the field keeps its current value.
		if (value != null) {
			try {
				field.set(this, value);
			} catch (Exception e) {
				AppLog.logErrorTagged(getClass().getSimpleName(),
						"ERROR setValue: " + e);
			}
		}
	}

	/**
	 * Writes each non-null public field as a name line, then its toString() line (byte arrays as
	 * text in the platform default charset), which is the
	 * format restore reads back. Null fields are omitted, and the stream is closed afterwards.
	 */
	public void store(OutputStream output) throws IOException,
			IllegalAccessException {

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
		for (Field field : getClass().getFields()) {
			field.setAccessible(true);
			Object value = field.get(this);
			if (value != null) {
				out.write(field.getName());
				out.write('\n');
				out.write(value instanceof byte[] ? new String((byte[]) value) : value.toString());
				out.write('\n');
			}
		}
		out.close();
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(getClass().getSimpleName());
		buf.append(": [");
		// Uses declared fields, which include private ones and exclude inherited ones. Any field
		// whose read throws prints as ?ERR?.
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields) {
			buf.append(field.getName());
			buf.append('=');
			try {
				buf.append(String.valueOf(field.get(this)));
			} catch (Exception e) {
				buf.append("?ERR?");
			}
			buf.append(", ");
		}
		buf.setLength(buf.length() - 1);
		buf.replace(buf.length() - 1, buf.length(), "]");
		return buf.toString();
	}

	private static long parseLongOrZero(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

}
