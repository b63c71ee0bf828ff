/*
 * Holds the glue shared by the proxy handlers. The handle* methods wrap a Selenium object in the
 * matching recording proxy, loading the interface through that object's own class loader.
 * reflectMethod performs each forwarded call by name, and a proxied element passed to
 * frame(WebElement) is unwrapped to its real element before the call.
 */
package net.jallelia.webtest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class util {
	/**
	 * Returns null instead of throwing when no public method matches.
	 */
	public static Method getProxyMethod(Object proxy, String name, Class<?>... params){
		try {
			return proxy.getClass().getMethod(name,params);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
	/**
	 * A ClassNotFoundException is printed and null returned, so the caller receives a null
	 * element.
	 */
	public static Object handleWebElement(Object target, Context ctx, Object driver, String from) {
		try {
			return P_WebElement.create(target, 
					target.getClass().getClassLoader().loadClass("org.openqa.selenium.WebElement"),
					ctx, driver, from);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object handleWebElements(Object list, Context ctx, Object driver, String from) {
		// List is a platform type, so no loader lookup is needed here.
		return P_List.create(list, List.class, ctx, driver, from);
	}
	
	public static Object handleTargetLocator(Object target, Context ctx, Object driver) {
		try {
			return P_TargetLocator.create(target, 
					target.getClass().getClassLoader().loadClass("org.openqa.selenium.WebDriver$TargetLocator"),
					ctx, driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object handleWebDriver(Object target, Context ctx, Object driver) {
		try {
			return P_WebDriver.create(target, 
					target.getClass().getClassLoader().loadClass("org.openqa.selenium.WebDriver"),
					ctx);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object handleOptions(Object target, Context ctx, Object driver) {
		try {
			return P_Options.create(target, 
					target.getClass().getClassLoader().loadClass("org.openqa.selenium.WebDriver$Options"),
					ctx);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object handleTimeouts(Object target, Context ctx, Object driver) {
		try {
			return P_Timeouts.create(target, 
					target.getClass().getClassLoader().loadClass("org.openqa.selenium.WebDriver$Timeouts"),
					ctx);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Tries public methods with the given name in getMethods order, skipping overloads that reject
	 * the arguments with IllegalArgumentException. NoSuchMethodException means no candidate
	 * accepted them. Varargs are not expanded, so callers pass the array themselves, as
	 * getActiveFrameUrl does.
	 */
	public static Object reflectMethod(Object target, String name, Object... args)
			throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException
	{
		for (Method m : target.getClass().getMethods()) {
			if (m.getName()==name) {
					// frame(WebElement) 需要传入被代理的原始元素，而不是代理对象
					if ( m.getName().equals("frame") &&
						m.getParameterTypes()[0].getName().equals("org.openqa.selenium.WebElement") && 
						Proxy.isProxyClass(args[0].getClass())) {
					try {
						
						// The private target field is read reflectively to reach the real element
						// behind the proxy's P_WebElement handler.
						P_WebElement p_webElement = (P_WebElement) Proxy.getInvocationHandler(args[0]);

						Field targetElement = p_webElement.getClass().getDeclaredField("target");
						targetElement.setAccessible(true);

						Object origin = targetElement.get(p_webElement);

						m.invoke(target, origin);
						return args[0];
					} catch (IllegalArgumentException e) {
						continue;
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
						continue;
					} catch (SecurityException e) {
						e.printStackTrace();
						continue;
					}
				} 
				try {
					// Reached for every other method, and for frame when its argument is not a
					// proxy. A null args, which Proxy passes for zero-argument calls, works for
					// no-argument methods. An exception from the target arrives as
					// InvocationTargetException for the handlers to unwrap.
					return m.invoke(target, args);
				} catch (IllegalArgumentException e) {
					continue;
				}
				
			}
		}
		throw new NoSuchMethodException();
	}
}
