/*
 * Holds a statement's source span as a start line and position and an end line and position. The
 * three-argument constructor makes a single-line span by using the same line for both ends.
 */
package net.jallelia.plugin.resources.objectStructure;

public class StatementPosition {
    private int sline;
    private int spos;
    private int eline;
    private int epos;

    public StatementPosition(int line, int spos, int epos){
        this.sline = line;
        this.eline = line;
        this.spos = spos;
        this.epos = epos;
    }

    public StatementPosition(int sline, int spos, int eline, int epos) {
        this.sline = sline;
        this.spos = spos;
        this.eline = eline;
        this.epos = epos;
    }

    public int getHeight(){
        return eline - sline;
    }

    /**
     * The length is inclusive, so spos 4 and epos 9 give 6.
     */
    public int getLength(){
        return epos-spos+1;
    }

    public int getSline() {
        return sline;
    }

    public void setSline(int sline) {
        this.sline = sline;
    }

    public int getSpos() {
        return spos;
    }

    public void setSpos(int spos) {
        this.spos = spos;
    }

    public int getEline() {
        return eline;
    }

    public void setEline(int eline) {
        this.eline = eline;
    }

    public int getEpos() {
        return epos;
    }

    public void setEpos(int epos) {
        this.epos = epos;
    }

    @Override
    public String toString() {
        // Produces text such as "(3,4) (3,9)" for a single-line span.
        return "(" + sline + "," + spos + ") (" + eline + "," + epos + ")";
    }
}
