/*
 * Proxies the Timeouts object reached through manage().timeouts() and forwards each call to the
 * real object. After a successful implicitlyWait call, its argument array is saved in
 * Context.implicitWaitArg. P_WebElement later replays that array to restore the test's wait after
 * zeroing it for checkpoint lookups.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 用来专门处理Timeout的动态代理
 */
public class P_Timeouts implements InvocationHandler {
     private Object target;
     private Context ctx;
     public static String opDriverId = "_driver";

     public P_Timeouts(Object target, Class<?> iface, Context ctx) {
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
               case "implicitlyWait":
            	   // Stores a reference to the args array, e.g. {10, SECONDS}, and keeps only the
            	   // latest call. It is saved only after reflectMethod returned, so a failing call
            	   // leaves the previous value in place.
            	   ctx.implicitWaitArg=args;
            	   break;
               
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
          return (T) Proxy.newProxyInstance(options.getClassLoader(), 
                    new Class[]{options}, new P_Timeouts(object, options, ctx));
     }
}
