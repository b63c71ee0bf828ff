package net.jallelia.plugin.resources.sbfl.formula;

/**
 * Scores a statement from its coverage counts: ep/ef are passing/failing tests that execute it,
 * np/nf those that do not.
 */
public interface Formula {

	/**
	 * Calculate the suspicious score of an executable statement
	 */
	public double calSusp(int ep, int ef, int np, int nf);

	// The name of the formula
	public String toString();

}
