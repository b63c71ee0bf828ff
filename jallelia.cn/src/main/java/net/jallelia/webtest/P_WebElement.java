/*
 * Proxies each WebElement the test obtains and logs its actions as _Op entries under an element
 * id. The id is fixed once, in the constructor, by runCheckpoints: the first Context checkpoint
 * that recognises the element supplies it, otherwise a generated gen-id-N is used. Nested
 * findElement and findElements results stay wrapped with the same driver and origin, so a whole
 * element tree is recorded against one Context.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * 这是封装各种元素的类WebElement 的一层代理。 它继承了 InvocationHandler ，采用动态代理模式。
 * 
 * 实现的依然是 Java 的 Proxy 动态代理功能。
 */

class P_WebElement implements InvocationHandler {
     private Object target; // 这里可以填 selenium 或则 selenium 的实际类。
     private Context ctx;
     private Object driver;
     private String id;
     private String from;

     public P_WebElement(Object target, Class<?> iface, Context ctx,
               Object driver, String from) {
          super();
          this.target = target;
          this.ctx = ctx;
          this.driver = driver;
          this.from = from;
          // Runs while the proxy is built, so every wrapped element costs checkpoint lookups at
          // creation, even if the test never acts on it.
          runCheckpoints();
     }

     @Override
     public Object invoke(Object proxy, Method method, Object[] args)
               throws Throwable {
          String name = method.getName();
          try {
                  // The real call runs before any logging, so a failing action throws its cause
                  // from the outer catch and is not logged.
                  Object ret = util.reflectMethod(target, method.getName(), args);
                  try {
                  switch (name) {
                  // 如果调用的 findElement，根据返回值进一步封装
                   case "findElement":  
                        return util.handleWebElement(ret, ctx, driver, from);
                   case "findElements":
                        return util.handleWebElements(ret, ctx, driver, from);
                   // sendKeys receives its varargs as one array in args[0], and each entry becomes
                   // its own op: sendKeys("a","b") logs two ops with args a and b.
                   case "sendKeys":
                   {
                         for (Object k : (Object[]) args[0])
                              ctx.op(id, name, k.toString());
                         return ret;
                   }
                   }
                  // Other calls log only their first argument; a getter like getText logs a null
                  // arg.
                  ctx.op(id, name, 
                       args != null ? args[0].toString() : null);
                  return ret;
                  } catch (Exception e) {
                       e.printStackTrace();
                       // 不抛出异常
                       return ret;
                  }
          } catch (InvocationTargetException e) {
               throw e.getCause();
          } 
		}

          

     /**
      * Sets the implicit wait to zero during checkpoint matching, so findElements over absent
      * elements returns without waiting. It then restores the last wait the test set through
      * P_Timeouts; if the test never set one, the wait is left at zero.
      */
     public void runCheckpoints() {
          try {
              Object options =util.reflectMethod(driver,"manage");	  	
	  Object timeouts =util.reflectMethod(options,"timeouts");
              util.reflectMethod(timeouts,"implicitlyWait",0, TimeUnit.SECONDS);

          } catch (Throwable t) {
               System.err.println(t);
          }

          // Checkpoints are tried in list order and the first match wins. An id already set is
          // kept, so calling this again does not rename the element.
          if (id == null)
               for (_Checkpoint chk : ctx.checkpoints) {
                    if (chk.check(driver, target, from)) {
                         id = chk.id;
                         break;
                    }
               }

          if (id == null)
               id = "gen-id-" + (++ctx.counter);

          try {
             Object options = util.reflectMethod(driver,"manage");
             Object timeouts =util.reflectMethod(options,"timeouts");
           if (ctx.implicitWaitArg != null) 
	 
                  util.reflectMethod(timeouts,"implicitlyWait",ctx.implicitWaitArg);
          } catch (Throwable t) {
          }
     }

     @SuppressWarnings("unchecked")
     public static <T> T create(Object target, Class<T> webElement, Context ctx,
               Object driver, String from) {
          return (T) Proxy.newProxyInstance(webElement.getClassLoader(),
                    new Class[] { webElement }, new P_WebElement(target,
                              webElement, ctx, driver, from));
     }
}
