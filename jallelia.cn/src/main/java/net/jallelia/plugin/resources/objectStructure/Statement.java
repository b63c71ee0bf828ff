/*
 * Represents one source statement with its position and a suspiciousness score, and can be built
 * in two ways. The graph constructor builds an unmerged statement tied to a graph id and a block
 * number. For such a statement, calculate tallies across a list of TestCase objects how many
 * passing and failing tests do or do not cover that block, giving ep, ef, np and nf. The file-name
 * constructor instead builds a merged statement whose score is passed in directly, with NaN
 * replaced by zero and the value rounded. compareTo orders statements by descending score, and
 * toJSON exports the position, score, graph, file and content.
 */
package net.jallelia.plugin.resources.objectStructure;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Statement implements Comparable {
    private String content;
    private Double suspiciousness;
    private Double rank;
    private StatementPosition position;
    private String graph;
    private String fileName;
    private int blockNo;
    private int ep;
    private int ef;
    private int np;
    private int nf;
    private boolean isMerged;
    
    public Statement(String content, StatementPosition position, String graph, int blockNo) {
        super();
        this.content = content;
        this.position = position;
        this.graph = graph;
        this.blockNo = blockNo;
        this.isMerged = false;
        // The file name is the part of the graph id before the first "-", with every "#" removed,
        // so "#Foo.java-3" gives "Foo.java". A graph id without "-" keeps the whole string, minus
        // its "#" characters.
        this.fileName = graph.split("-")[0].replace("#", "");
    }

    public Statement(String fileName, String content, Double suspiciousness, StatementPosition position) {
        this.fileName = fileName;
        this.content = content;
        // A NaN score becomes 0.0 so that it can still be ordered and serialised. The boxed score
        // is unboxed here, so a null score throws NullPointerException.
        if (Double.isNaN(suspiciousness)) {
        	suspiciousness = 0.0;
        }
        // An infinite score is kept as it is; finite scores are rounded below.
        this.suspiciousness = suspiciousness;
        if (!Double.isInfinite(suspiciousness)) {
			NumberFormat nf = NumberFormat.getInstance(Locale.ROOT);
			nf.setGroupingUsed(false);
			// Example: 0.12345678 is formatted as "0.123457" with at most six decimals and HALF_UP
			// rounding, then parsed back to 0.123457.
			nf.setMaximumFractionDigits(6);
			nf.setRoundingMode(RoundingMode.HALF_UP);
        	try {
        		// Locale.ROOT without grouping gives a "." decimal and no separators, as valueOf reads.
        		this.suspiciousness = Double.valueOf(nf.format(suspiciousness));
        	} catch (NumberFormatException e) {
        		// If the formatted text cannot be parsed, the score keeps the unrounded value
        		// assigned above.
        		System.err.println("Error :　" + nf.format(suspiciousness));
			}
        }
        this.position = position;
        // Graph and block number stay unset here (null and 0), and the counts stay at zero.
        this.isMerged = true;
    }

    @Override
    public String toString() {
        // A statement spanning more than one line (positive height) is prefixed with "!!!!!". The
        // text also lists the graph, block number, the four counts and the score, and ends with a
        // newline.
        return (position.getHeight() > 0 ? "!!!!!" : "") + content + " " + position.toString() + " "
                + graph + " " + blockNo + " " + ep + " " + ef + " " + np + " " + nf + " " + suspiciousness + "\n";
    }

    /**
     * Only the start line is exported, not the end line. For merged statements graph is null, and
     * org.json's put with a null value removes the key, so their objects have no "graph" entry.
     */
    public JSONObject toJSON() {
        JSONObject statementJSON = new JSONObject();
        statementJSON.put("line", position.getSline());
        statementJSON.put("spos", position.getSpos());
        statementJSON.put("epos", position.getEpos());
        statementJSON.put("suspiciousness", suspiciousness);
        statementJSON.put("graph", graph);
        statementJSON.put("fileName", fileName);
        statementJSON.put("content", content);
        return statementJSON;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Neither this setter nor the double overload replaces NaN or rounds, unlike the file-name
     * constructor.
     */
    public void setSuspiciousness(Double suspiciousness) {
        this.suspiciousness = suspiciousness;
    }

    /**
     * Adds to the current counts without resetting them, so calling this twice with the same tests
     * doubles ep, ef, np and nf. Each test raises exactly one count, because covered or not and
     * passed or failed split tests into four disjoint groups. Example: three passing tests
     * covering the block and one failing test that does not give ep=3 and nf=1.
     */
    public void calculate(List<TestCase> testCases) {
        for(TestCase tc : testCases){
            if(tc.isBlockEP(graph, blockNo))
                this.ep ++;
            if(tc.isBlockEF(graph, blockNo))
                this.ef ++;
            if(tc.isBlockNP(graph, blockNo))
                this.np ++;
            if(tc.isBlockNF(graph, blockNo))
                this.nf ++;
        }
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }

    public boolean isMerged() {
        return isMerged;
    }

    public void setMerged(boolean merged) {
        isMerged = merged;
    }

    public int getBlockNo() {
        return blockNo;
    }

    public void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A score must have been set first, because unboxing a null score throws; statements built by
     * the graph constructor start without one.
     */
    public double getSuspiciousness() {
        return suspiciousness;
    }

    public void setSuspiciousness(double suspiciousness) {
        this.suspiciousness = suspiciousness;
    }

    /**
     * Both constructors leave rank null, so setRank must be called before this getter.
     */
    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public StatementPosition getPosition() {
        return position;
    }

    public void setPosition(StatementPosition position) {
        this.position = position;
    }

    public int getEp() {
        return ep;
    }

    public void setEp(int ep) {
        this.ep = ep;
    }

    public int getEf() {
        return ef;
    }

    public void setEf(int ef) {
        this.ef = ef;
    }

    public int getNp() {
        return np;
    }

    public void setNp(int np) {
        this.np = np;
    }

    public int getNf() {
        return nf;
    }

    public void setNf(int nf) {
        this.nf = nf;
    }

	/**
	 * Sorting with this comparison puts the highest score first: for 0.5 against 0.3 it returns
	 * -1. Scores within 0.00001 of each other count as equal, as does any comparison involving
	 * NaN. Two infinite scores also compare equal, since their difference is NaN and fails both
	 * tests. An argument that is not a Statement throws ClassCastException at the cast.
	 */
	@Override
	public int compareTo(Object o) {
		Statement other = (Statement) o;
		if (Double.isNaN(this.suspiciousness) || Double.isNaN(other.getSuspiciousness())) {
			return 0;
		}
		if (this.suspiciousness - other.getSuspiciousness() > 0.00001) {
			return -1;
		} else if (other.getSuspiciousness() - this.suspiciousness > 0.00001) {
			return 1;
		} else {
			return 0;
		}
	}
}
