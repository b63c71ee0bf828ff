/*
 * Pairs a test method with a class loader, the two inputs Proxies.execute takes besides a Context.
 */
package net.jallelia.webtest;

import java.lang.reflect.Method;

public class TestCase {
     public Method m;
     public ClassLoader ld;

     public TestCase(Method m, ClassLoader ld) {
          super();
          this.m = m;
          this.ld = ld;
     }
}
