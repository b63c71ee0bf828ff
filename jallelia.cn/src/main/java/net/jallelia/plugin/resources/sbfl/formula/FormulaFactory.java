/*
 * Maps the shared static formulaChoice string to a new Formula instance on each getFormula call;
 * with the default choice it returns Ochiai.
 */
package net.jallelia.plugin.resources.sbfl.formula;

import net.jallelia.plugin.common.Constants;

/**
 * Generate formula according to the formula choice.
 * 
 */
public class FormulaFactory {

	public static String formulaChoice = Constants.FORMULAS[2];

	public static Formula getFormula() {
		Formula formula = null;
		if (formulaChoice.equals(Constants.FORMULAS[0])) { // Jaccard
			formula = new Jaccard();
		} else if (formulaChoice.equals(Constants.FORMULAS[1])) { // Tarantula
			formula = new Tarantula();
		} else if (formulaChoice.equals(Constants.FORMULAS[2])) { // Ochiai
			formula = new Ochiai();
		} else if (formulaChoice.equals(Constants.FORMULAS[3])) { //Naishi2
			formula = new Naishi2();
		}
		// Null is returned when formulaChoice matches none of the four entries.
		return formula;
	}

}
