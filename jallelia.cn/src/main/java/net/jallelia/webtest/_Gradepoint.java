/*
 * Describes one expected action for scoring. check accepts an _Op whose element id and method name
 * equal id and op, and whose argument fully matches the optional regex: the pattern a.c matches
 * abc but not abcd.
 */
package net.jallelia.webtest;

import java.util.regex.Pattern;

public class _Gradepoint {
	public String id;
	public String op;
	public String name;
	public Pattern arg;
	public boolean touched;

	public _Gradepoint(String id, String op, String name, String arg) {
		this.id = id;
		this.op = op;
		this.name = name;
		this.touched = false;
		 
		if (arg != null)
			this.arg = Pattern.compile(arg);
		else
			this.arg = null;
	}
	
	public boolean argMatch(_Op op) {
		if (arg != null)
			return arg.matcher(op.arg).matches();
		return true;
	}
	
	public boolean check (_Op op) {
		if (id.equals(op.el) && this.op.equals(op.name) && argMatch(op))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return id + ": " + op + "(" + arg + ")";
	}
}
