/*
 * Scores suspiciousness as ef minus ep/(ep + np + 1); for example, ef=2, ep=1, np=3 gives 2 - 0.2
 * = 1.8.
 */
package net.jallelia.plugin.resources.sbfl.formula;

public class Naishi2 implements Formula {

	@Override
	public double calSusp(int ep, int ef, int np, int nf) {
		double down = ep + np + 1;
		double result = ef - ep/down;
		return result;
	}

	@Override
	public String toString() {
		return "Naishi2";
	}
}
