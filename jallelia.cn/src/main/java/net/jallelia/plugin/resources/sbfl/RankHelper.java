/*
 * Chooses the annotation for one statement from its index in the sorted statement array and the
 * run end indices that calRank produced. The more distinct suspiciousness runs there are, the more
 * of the leading runs get colored, up to four.
 */
package net.jallelia.plugin.resources.sbfl;

import java.util.ArrayList;

import net.jallelia.plugin.common.AnnotationType;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.jface.text.source.Annotation;

public class RankHelper {
    private static JalleliaLogger logger = LoggerFactory.getLogger();
    /**
     * The number of runs sets how many leading runs are colored: below 2 none, 2 to 3 one, 4 to 7
     * two, 8 to 15 three, 16 or more four. An index belongs to the first run whose end it does not
     * exceed. With ranks [1, 2, 3, 5], index 2 lands in the second run and gets
     * ANNOTATION_TYPES[3]. Whenever two or more runs are colored, the last colored run uses
     * ANNOTATION_TYPES[3].
     */
    public static Annotation getAnnotation(ArrayList<Integer> ranks, int statementIndex) {

        // Logs the whole ranks list once for every statement that is looked up.
        logger.debug(ranks.toString());
        int rankNum = ranks.size();
        int[] rules = {2, 4, 8, 16};
        // A single run means every statement ties, so nothing is colored and null is returned.
        if (rankNum < rules[0]) {
        } else if (rankNum < rules[1]) {
            if (statementIndex <= ranks.get(0)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[0], false, AnnotationType.ANNOTATION_TOOLTIPS[0]);
            }
        } else if (rankNum < rules[2]) {
            if (statementIndex <= ranks.get(0)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[0], false, AnnotationType.ANNOTATION_TOOLTIPS[0]);
            } else if (statementIndex <= ranks.get(1)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[3], false, AnnotationType.ANNOTATION_TOOLTIPS[1]);
            }
        } else if (rankNum < rules[3]) {
            if (statementIndex <= ranks.get(0)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[0], false, AnnotationType.ANNOTATION_TOOLTIPS[0]);
            } else if (statementIndex <= ranks.get(1)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[2], false, AnnotationType.ANNOTATION_TOOLTIPS[1]);
            } else if (statementIndex <= ranks.get(2)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[3], false, AnnotationType.ANNOTATION_TOOLTIPS[2]);
            }
        } else {
            if (statementIndex <= ranks.get(0)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[0], false, AnnotationType.ANNOTATION_TOOLTIPS[0]);
            } else if (statementIndex <= ranks.get(1)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[1], false, AnnotationType.ANNOTATION_TOOLTIPS[1]);
            } else if (statementIndex <= ranks.get(2)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[2], false, AnnotationType.ANNOTATION_TOOLTIPS[2]);
            } else if (statementIndex <= ranks.get(3)) {
                return new Annotation(AnnotationType.ANNOTATION_TYPES[3], false, AnnotationType.ANNOTATION_TOOLTIPS[3]);
            }
        }

        return null;
    }
}
