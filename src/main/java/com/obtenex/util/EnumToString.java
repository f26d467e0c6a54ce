package com.obtenex.util;

import java.lang.reflect.Field;

/**
 * Names the int constants of the interfaces that enumerate a native type's values.
 */
public class EnumToString {

	/** The constant's name, after the interface's simple name and a dot, with the value in brackets. */
	public static String toString(Class enumClass, int value) {
		return toString(enumClass, value, true, true);
	}

	/**
	 * The name of enumClass's constant that has the value, or the value alone when none has it.
	 *
	 * @param withClass put the interface's simple name and a dot before the name
	 * @param withValue put the value in brackets after the name
	 */
	public static String toString(Class enumClass, int value, boolean withClass, boolean withValue) {
		Field[] fields = enumClass.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getType() != int.class)
				continue;
			try {
				if (f.getInt(null) != value)
					continue;
			} catch (IllegalAccessException e) {
				continue;
			}
			return (withClass ? enumClass.getSimpleName() + "." : "") + f.getName()
				+ (withValue ? "(" + value + ")" : "");
		}
		return Integer.toString(value);
	}
}
