/*
 * Stand-in for org.mvel2.MvelContextManager, a class the code imports that the served
 * org.mvel:mvel2 jar does not contain. It keeps the MVEL evaluation context per thread.
 */
package org.mvel2;

public class MvelContextManager {
	private static final ThreadLocal<Object> CONTEXT = new ThreadLocal<Object>();

	public static void setContext(Object context) {
		CONTEXT.set(context);
	}

	public static Object getContext() {
		return CONTEXT.get();
	}
}
