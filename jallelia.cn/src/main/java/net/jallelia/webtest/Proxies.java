/*
 * Runs one test method against a recording Chrome session. It loads ChromeDriver through the given
 * class loader, wraps it in a P_WebDriver proxy bound to ctx, and calls the test with the proxy.
 * Any error is stored in ctx.exitError, the browser is quit and ctx is returned. main wires up a
 * sample case with two checkpoints before calling execute.
 */
package net.jallelia.webtest;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Proxies {
     /**
      * test must be static and take a WebDriver as its first parameter. That parameter type
      * becomes the proxy interface, and invoke passes null as receiver and the proxy as sole
      * argument. Errors are never thrown out of this method; they end up in ctx.exitError.
      */
     public static Context execute(Method test, ClassLoader ld, Context ctx) {
		try {
			//获取webdriver全类名
			Class<?> WebDriver = test.getParameterTypes()[0];
			//获取ChromeDriver类
			Class<?> ChromeDriver = ld.loadClass("org.openqa.selenium.chrome.ChromeDriver");

			// These names are read from the process environment, not from Java system properties.
			System.out.println("webdriver.chrome.driver: " + System.getenv("webdriver.chrome.driver"));
			System.out.println("webdriver.chrome.bin: " + System.getenv("webdriver.chrome.bin"));
			
			//获取ChromeDriver实例化
			Object driver ;
			
//			判断chrome的位置是否为null，如果可以找到chrome，就使用，否则newInstance();
			
			String chromeBin = System.getenv("webdriver.chrome.bin");
			// Without the variable, or when it names a missing file, ChromeDriver is built with
			// its no-argument constructor. Otherwise a ChromeOptions with setBinary set to that
			// path is passed to the ChromeDriver(ChromeOptions) constructor.
			if(chromeBin==null) {
				driver = P_WebDriver.create(ChromeDriver.newInstance(), WebDriver, ctx);
			}
			else {
				File file = new File(chromeBin);
				if(!file.exists()) {
					driver = P_WebDriver.create(ChromeDriver.newInstance(), WebDriver, ctx);
				}else {
					Class<?> MutableCapabilities ;
					MutableCapabilities= ld.loadClass("org.openqa.selenium.chrome.ChromeOptions");

					Constructor<?> constructor = ChromeDriver.getDeclaredConstructor(MutableCapabilities);
					Object chromeOptions = MutableCapabilities.newInstance();
					Method method = MutableCapabilities.getDeclaredMethod("setBinary",String.class);
					method.invoke(chromeOptions,chromeBin);
					Object newInstance = constructor.newInstance(chromeOptions);
					driver = P_WebDriver.create(newInstance, WebDriver, ctx);
				}
			}
			

               try {
                    // Failures from inside the test are stored rather than rethrown, unwrapped to
                    // their cause when they come wrapped, so quit still runs afterwards.
                    test.invoke(null, driver);			
               } catch (AssertionError ae) {
                    ctx.exitError = ae;
               } 
			catch (InvocationTargetException e) {
                    ctx.exitError = e.getCause(); 
               }

               try {
                    // quit is called on the proxy, so it is also logged as a driver op; any
                    // failure is ignored.
                    driver.getClass().getMethod("quit").invoke(driver);
               } catch(Exception ex) {}
               return ctx;
          }
          catch (Exception e) {
               e.printStackTrace();
               // Setup failures land here, unwrapped when reflective, and this path skips quit.
               ctx.exitError = e instanceof InvocationTargetException ? e.getCause() : e;
          }
          return ctx;
     }

     public static void main(String args[]) {
          try {
                         // Loads the case class by name from the classpath; its static
                         // test(WebDriver) method is the method run.
                         Class<?> Case = Class.forName("Case_Baidu");
            Class<?> WebDriver = Class.forName("org.openqa.selenium.WebDriver");
            Context ctx = new Context();
            // from is null, so elements of any origin are accepted; elements matched by #kw and
            // #su get the ids kw and su.
            ctx.checkpoints.add(new _Checkpoint("", "kw", null, new Locator("cssSelector", "#kw", Case.getClassLoader())));
                        ctx.checkpoints.add(new _Checkpoint("", "su", null, new Locator("cssSelector", "#su", Case.getClassLoader())));
            execute(Case.getMethod("test", WebDriver), Case.getClassLoader(), ctx);
          } 
		catch (Throwable t) {
               t.printStackTrace();
          }

     }

}
