/*
 * Scores suspiciousness as f / (f + p), where f = ef/(ef+nf) and p = ep/(ep+np), and returns 0
 * when either total is zero; ef=1, nf=1, ep=1, np=3 gives 0.667.
 */
package net.jallelia.plugin.resources.sbfl.formula;

public class Tarantula implements Formula {

	@Override
	public double calSusp(int ep, int ef, int np, int nf) {
		if (ef + nf == 0 || ep + np == 0) {
			return 0;
		}
		double down1 = ef + nf;
		double down2 = ep + np;
		double up = ef / down1;
		double down = up + ep / down2;
		double value = up / down;
		return value;
	}

	@Override
	public String toString() {
		return "Tarantula";
	}

}
