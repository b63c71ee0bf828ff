/*
 * Proxies the object returned by WebDriver.switchTo(). activeElement results are wrapped as
 * recorded WebElements tagged with the origin activeElement. frame, parentFrame, window and
 * defaultContent return a fresh P_WebDriver proxy on the same Context, so the test keeps recording
 * after switching. Errors raised by the target surface as their cause, and errors while wrapping
 * are printed and turn the call into null.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class P_TargetLocator implements InvocationHandler {
     private Object target;
     private Context ctx;
     private Object driver;

     public P_TargetLocator(Object target, Class<?> iface, Object driver, Context ctx) {
          super();
          this.target = target;
          this.driver = driver;
          this.ctx = ctx;
     }

     @Override
     public Object invoke(Object proxy, Method method, Object[] args)
               throws Throwable {
          try {
              Object ret = util.reflectMethod(target, method.getName(), args);
               // The reflected call sits outside this try, so an InvocationTargetException from
               // the real call reaches the outer catch; this inner catch covers only the wrapping
               // step.
               try {
                    switch (method.getName()) {
                    case "activeElement":
                         return util.handleWebElement(ret, ctx, driver, "activeElement");
                    case "parentFrame":
                    case "frame":
                    case "window":
                    case "defaultContent":
                         // Wraps ret, the driver returned by the switch, in a new P_WebDriver that
                         // shares this Context.
                         return util.handleWebDriver(ret, ctx, target);
                    }
                    return ret;
               } catch (Exception e) {
                    e.printStackTrace();
                    return null;
               }
          } catch (InvocationTargetException e) {
               throw e.getCause();
          }
     }

     @SuppressWarnings("unchecked")
     public static <T> T create(Object object, Class<T> targetLocator, Context ctx, Object driver) {
          return (T) Proxy.newProxyInstance(targetLocator.getClassLoader(), 
                    new Class[]{targetLocator}, new P_TargetLocator(object, targetLocator, driver, ctx));
     }

}
