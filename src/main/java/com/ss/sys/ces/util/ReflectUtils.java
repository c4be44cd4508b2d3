/*
 * Calls a static method found by class name, method name and argument count only.
 */
package com.ss.sys.ces.util;

import java.lang.reflect.Method;

public class ReflectUtils {
	/**
	 * Calls the named static method that takes as many arguments as given; returns its result, or
	 * null when the class or method is missing or the call fails.
	 */
	public static Object invoke(String className, String methodName, Object... args) {
		try {
			// Only declared methods are searched, so inherited ones are not found; the first
			// name-and-count match wins even if its parameter types do not fit.
			for (Method method : Class.forName(className).getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
					// Lets private methods be called too.
					method.setAccessible(true);
					return method.invoke(null, args);
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
}
