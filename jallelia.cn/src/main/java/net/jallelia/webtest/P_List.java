/*
 * Dynamic proxy over the java.util.List returned by findElements. Each call is forwarded
 * reflectively to the real list, and elements fetched with get are wrapped by
 * util.handleWebElement so actions on them are recorded in the shared Context under the origin tag
 * from. Exceptions thrown by the list are rethrown as their cause; other failures are printed and
 * the call returns null.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class P_List implements InvocationHandler {
     private Object target;
     private Context ctx;
     private Object driver;
     private String from;

     public P_List(Object target, Context ctx, Object driver, String from) {
          super();
          this.target = target;
          this.ctx = ctx;
          this.driver = driver;
          this.from = from;
     }

     @Override
     public Object invoke(Object proxy, Method method, Object[] args)
               throws Throwable {
          try {
              Object ret = util.reflectMethod(target, method.getName(), args);
               switch (method.getName()) {
               // Only get is intercepted; size, iterator and the rest return the raw result, so
               // elements reached by iteration are not wrapped.
               case "get":
                    return util.handleWebElement(ret, ctx, driver, from); 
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
     public static <T> T create(Object object, Class<T> list, Context ctx, Object driver, String from) {
          // The proxy implements java.util.List alone, loaded from the List class's own loader.
          return (T) Proxy.newProxyInstance(list.getClassLoader(), new Class[]{list}, new P_List(object, ctx, driver, from));
     }
}
