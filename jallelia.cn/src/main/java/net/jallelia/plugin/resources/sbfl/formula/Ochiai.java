/*
 * Scores suspiciousness as ef / sqrt((ef + nf)(ef + ep)), returning 0 when that product is zero;
 * ef=2, nf=0, ep=2 gives 0.707.
 */
package net.jallelia.plugin.resources.sbfl.formula;

public class Ochiai implements Formula {

	@Override
	public double calSusp(int ep, int ef, int np, int nf) {
		double down = (ef + nf) * (ef + ep);
		if (down == 0) {
			return 0;
		}
		double squreRoot = Math.sqrt(down);
		return ef / squreRoot;
	}

	@Override
	public String toString() {
		return "Ochiai";
	}

}
