/*
 * Holds a Selenium locator as a By factory method name and its string argument. The three-argument
 * constructor resolves it reflectively into a By object loaded through the given class loader.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Locator {
	public String method;
	public String arg;
	public Object by;
	
	public Locator(String method, String arg, ClassLoader ld) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
		this.method = method;
		this.arg = arg;

		Class<?> By = ld.loadClass("org.openqa.selenium.By");
		// Each public By method with that name is invoked statically with arg, and the last result
		// wins. If no name matches, by stays null and the failure is only printed.
		for (Method m: By.getMethods()) {
			if (method.equals(m.getName())) {
				by = m.invoke(null, arg);
			}
		}
		if (by == null) {
			System.err.println(("Locator init fail: " + method + ": " + arg));
		}
		
	}

	/**
	 * This constructor leaves by null; only the three-argument form resolves it.
	 */
	public Locator(String method, String arg) {
		this.method = method;
		this.arg = arg;
	}

	public static Locator create(String method, String arg, ClassLoader ld) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
		return new Locator(method, arg, ld);
	}
	@Override
	public String toString() {
		return method+"("+arg+")";
	}
}
