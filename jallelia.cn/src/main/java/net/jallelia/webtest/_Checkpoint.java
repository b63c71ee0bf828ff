/*
 * Decides whether a freshly wrapped element is a known element, so it can be logged under a fixed
 * id. check requires the current frame address to contain url, and the origin to equal from when
 * from is set. It then looks up the first locator with the driver and compares each result to the
 * element by equals.
 */
package net.jallelia.webtest;

import java.lang.reflect.InvocationTargetException;

public class _Checkpoint {
     public String id;
     public String from;
     public String url;
     public Locator[] locs;
     private int usageCount;

     public _Checkpoint(String url, String id, String from, Locator... locs) {
          this.url = url;
          this.id = id;
          this.from = from;
          this.locs = locs;
     }

     public boolean check(Object driver, Object target, String from) {
          try {
               String url = P_WebDriver.getActiveFrameUrl(driver);

               // Substring test, so a checkpoint url that is only part of a longer address still
               // matches.
               if (url.indexOf(this.url) == -1)
                    return false;
               if (this.from != null && !this.from.equals(from))
                    return false;

               Object searchCtx = driver;
               // Matching uses locs[0] alone, so at least one locator must be given; with none,
               // this throws and check prints the error and returns false.
               Locator loc = locs[0];

               try {
                    Object ls = util.reflectMethod(searchCtx, "findElements", loc.by);
                    int size=(int) util.reflectMethod(ls, "size");
                    for (int i = 0; i != size; i++) {
                         Object lsEntry=util.reflectMethod(ls,"get", i);

			// Compares the real element against each hit through its own equals, and the first
			// equal entry gives a match.
			if((boolean)util.reflectMethod(target,"equals",lsEntry)) return true;

                    }
                    searchCtx=util.reflectMethod(searchCtx,"findElement", loc.by);
               } catch (InvocationTargetException e) {
                    searchCtx = null;
               } catch (Throwable t) {
		            if (t.getClass().getName() != "org.openqa.selenium.NoSuchElementException")
		                 System.out.println("Unexpected throwable: " + t);
		            searchCtx = null;
		       };
               return false;

          } catch (Exception e) {
               e.printStackTrace();
          }
          return false;
     }

     /**
      * Returns the current count and then increments it, so the first call yields 0.
      */
     public int nextUsageCount() {
          return usageCount++;
     }
}
