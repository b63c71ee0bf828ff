/*
 * Collects what a proxied browser session records. Proxies append _Op entries through op(), and
 * checkpoints name the elements they recognise. counter feeds generated element ids, and
 * implicitWaitArg keeps the last implicitlyWait arguments so they can be replayed.
 */
package net.jallelia.webtest;

import java.util.LinkedList;
import java.util.List;

public class Context {
	public List<_Op> ops;
	public List<_Checkpoint> checkpoints;
	public int counter;
	public double score;
	public Throwable exitError;
	public Object[] implicitWaitArg; //used to refresh driver's default wait time setting

	public Context() {
		ops = new LinkedList<>();
		checkpoints = new LinkedList<>();
		counter = 0;
		score = 0;
		exitError = null;
		implicitWaitArg = null;
	}
	
	public void op(String id, String method, String arg) {
		ops.add(new _Op(id, method, arg));
	}

	/**
	 * Prints one line per op: sequence 5, element kw, sendKeys with arg a gives "  5, kw,
	 * sendKeys( a )", and a null arg prints "()". An empty list yields an empty string.
	 */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (_Op op : ops) {
			if (ops.size() > 0) {
				sb.append(String.format("%3d, %s, %s(%s)", op.sequence, op.el, op.name,
				               op.arg == null ? "" : (" " + op.arg + " "))).append("\n");
			}
		}
		return sb.toString();
	}
}
