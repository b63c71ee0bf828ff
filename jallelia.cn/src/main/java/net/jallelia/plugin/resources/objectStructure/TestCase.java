/*
 * Records one test run: a name built as "class : method", whether it passed, and a map from graph
 * id to the block numbers the test covered. Statement.calculate calls the four isBlock methods.
 * Each of them combines the coverage lookup in isContained with the pass flag, placing a block as
 * covered or not covered by a passing or a failing test.
 */
package net.jallelia.plugin.resources.objectStructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TestCase {
    private Map<String, int[]> coverageListMap;
    private String name;
    private boolean isPass;

    public TestCase(String methodName, String className, boolean isPass) {
        this.name = className + " : " + methodName;
        this.isPass = isPass;
        coverageListMap = new HashMap<>();
    }
    
    /**
     * Stores the given map itself as the coverage store, so later putToMap calls write into the
     * caller's map.
     */
    public TestCase(Map<String, int[]> coverageListMap, String methodName, String className, boolean isPass) {
        this(methodName, className, isPass);
        this.coverageListMap = coverageListMap; 
    }

    @Override
    public String toString() {
        // Prints the name and the pass flag, then one line per graph listing its covered block
        // numbers. The default HashMap prints graphs in no fixed order.
        StringBuffer sb = new StringBuffer();
        Set<String> keySet = coverageListMap.keySet();
        for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String tmp = it.next();
			sb.append(tmp + ":");
        	for (int i : coverageListMap.get(tmp)) {
				sb.append(" " + i);
			}
        	sb.append("\n");
		}
        return name + "\n" + isPass + "\n" + sb.toString();
    }

    public boolean isBlockEP(String cfg, int blockNo) {
        if (isContained(cfg, blockNo) && isPass) return true;
        return false;
    }

    public boolean isBlockEF(String cfg, int blockNo) {
        if (isContained(cfg, blockNo) && !isPass) return true;
        return false;
    }

    public boolean isBlockNP(String cfg, int blockNo) {
        if (!isContained(cfg, blockNo) && isPass) return true;
        return false;
    }

    public boolean isBlockNF(String cfg, int blockNo) {
        if (!isContained(cfg, blockNo) && !isPass) return true;
        return false;
    }

    /**
     * A graph with no entry counts as not covering the block, so the test then falls into the np
     * or nf tally. The array is scanned linearly, and duplicate block numbers in it do not change
     * the result.
     */
    private boolean isContained(String cfg, int blockNo) {
        int[] blockCoverage = coverageListMap.get(cfg);
        if(blockCoverage == null) return false;
        for (int i = 0; i < blockCoverage.length; i++) {
            if(blockCoverage[i] == blockNo) return true;
        }
        return false;
    }
    
    /**
     * Replaces any block array already stored under the same graph key.
     */
    public void putToMap(String key, int[] value) {
    	coverageListMap.put(key, value);
    }

    public Map<String, int[]> getCoverageListMap() {
        return coverageListMap;
    }

    public void setCoverageListMap(Map<String, int[]> coverageListMap) {
        this.coverageListMap = coverageListMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

}
