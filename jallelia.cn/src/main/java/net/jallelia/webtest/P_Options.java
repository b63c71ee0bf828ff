/*
 * Wraps the object returned by WebDriver.manage() so that its timeouts() result is itself proxied
 * through P_Timeouts, which lets implicitlyWait calls be remembered in the Context. Every other
 * method is forwarded unchanged via util.reflectMethod. Exceptions from the target are rethrown as
 * their cause, while other failures are printed and yield null.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class P_Options implements InvocationHandler {
     private Object target;
     private Context ctx;
     public static String opDriverId = "_driver";

     public P_Options(Object target, Class<?> iface, Context ctx) {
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
               case "timeouts":
                    return util.handleTimeouts(ret, ctx, target); 
               }
               return ret;
          } catch (InvocationTargetException e) {
               throw e.getCause();
          } catch (Throwable t) {
               t.printStackTrace();
          }
          return null;
     }

     @SuppressWarnings("unchecked")
     public static <T> T create(Object object, Class<T> options, Context ctx) {
          // Proxies the Options interface passed in, which util.handleOptions loads from the
          // target's class loader.
          return (T) Proxy.newProxyInstance(options.getClassLoader(), 
                    new Class[]{options}, new P_Options(object, options, ctx));
     }
}
