/*
 * One recorded action: element id, method name and first argument as text. Its sequence number
 * comes from a static counter shared by every _Op, so numbering continues across Contexts.
 */
package net.jallelia.webtest;

public class _Op {
     static int counter = 0;
     public String el;
     public String name;
     public String arg;
     public int sequence;

     public _Op(String el, String name, String arg) {
          this.el = el;
          this.name = name;
          this.arg = arg;
          this.sequence = counter++;
     }

     @Override
     public String toString() {
          return name + "( " + arg + " )";
     }
}
