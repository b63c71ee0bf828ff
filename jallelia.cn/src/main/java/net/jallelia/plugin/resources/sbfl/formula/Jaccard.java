/*
 * Scores suspiciousness as ef / (ef + nf + ep), returning 0 when all three counts are zero.
 */
package net.jallelia.plugin.resources.sbfl.formula;

public class Jaccard implements Formula {

	@Override
	public double calSusp(int ep, int ef, int np, int nf) {
		double dominator = ef + nf + ep;
		double numerator = ef;
		if (dominator == 0) {
			return 0;
		}
		return numerator / dominator;
	}

	@Override
	public String toString() {
		return "Jaccard";
	}
}
