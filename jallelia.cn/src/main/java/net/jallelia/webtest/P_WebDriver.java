/*
 * Main recording proxy around the real driver. Each WebDriver call is forwarded by
 * util.reflectMethod, and lookup, switchTo and manage results are wrapped in further proxies
 * sharing the same Context. Every other call is logged as an _Op under the id _driver.
 * getActiveFrameUrl gives _Checkpoint the current frame address by script, falling back to
 * getCurrentUrl.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 这是封装浏览器类 WebDriver 的一层代理。
 * 它继承了 InvocationHandler ，采用动态代理模式。
 * 
 * 实现的依然是 Java 的 Proxy 动态代理功能。
 */

class P_WebDriver implements InvocationHandler {
     private Object target; // 这里可以填 selenium 或则 selenium 的实际类。
     private Context ctx;
     public static String opDriverId = "_driver";

     public P_WebDriver(Object target, Class<?> iface, Context ctx) {
          super();
          this.target = target;
          this.ctx = ctx;
     }

     @Override
     public Object invoke(Object proxy, Method method, Object[] args)
               throws Throwable {
          try {
              Object ret = util.reflectMethod(target, method.getName(), args);
               switch (method.getName()) {
               //如果调用的 findElement，根据返回值进一步封装
               case "findElement":
                    return util.handleWebElement(ret, ctx, target, "WebDriver");
               case "findElements":
                    return util.handleWebElements(ret, ctx, target, "WebDriver");
               case "switchTo":
                    return util.handleTargetLocator(ret, ctx, target);
               case "manage":
                    return util.handleOptions(ret, ctx, target);
               }

               // Logs only the first argument, so get(url) records the url and a zero-argument
               // call such as getTitle records a null arg. Calls returned early above are not
               // logged here.
               ctx.op(opDriverId, method.getName(),
                          args != null ? args[0].toString() : null); 
               return ret;
          } catch (InvocationTargetException e) {
               throw e.getCause(); // 如果不加这段，当被代理类抛出异常时，这里的日志不会收到异常的消息。
                                   // 只会收到说这个是 调用拿到 null 返回值的异常。
          } catch (Throwable t) {
               // Other failures, such as no method accepting the arguments, are printed and the
               // call returns null.
               t.printStackTrace();
          }
          return null;
     }

     @SuppressWarnings("unchecked")
     public static <T> T create(Object object, Class<T> webDriver, Context ctx) {
          return (T) Proxy.newProxyInstance(webDriver.getClassLoader(), 
                    new Class[]{webDriver}, new P_WebDriver(object, webDriver, ctx));
     }

     /**
      * Reads document.location.href of the current frame via executeScript, passing the script and
      * an empty Object[] as the varargs array. If that fails, it tries getCurrentUrl, and if that
      * also fails it returns an empty string, so a failure never yields null.
      */
     public static String getActiveFrameUrl(Object driver) {
          try {
			return (String) util.reflectMethod(driver,
					"executeScript",
					"return document.location.href;", new Object[0]); 
          } catch (Exception e) {
			System.err.println("Failed to reflect executeScript: "
					+ e.getMessage());
			e.printStackTrace();
			try {
				return (String) driver.getClass()
						.getMethod("getCurrentUrl")
						.invoke(driver);

			} catch (Exception e1) {
				System.err.println("Failed to reflect getCurrentUrl: "
						+ e1.getMessage());
				return "";
			}
	 
		}
		}
}
