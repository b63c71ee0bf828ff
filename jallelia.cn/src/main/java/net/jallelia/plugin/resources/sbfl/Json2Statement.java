/*
 * Builds per-file suspiciousness data from three JSON inputs. The constructor reads the program
 * name from the test result. It then builds TestCase objects and attaches to each the coverage
 * arrays found for it. Next it turns every statement of every graph block into a Statement. Each
 * Statement's counts come from Statement.calculate over those test cases, and its suspiciousness
 * comes from the formula that FormulaFactory returns. The Statements are grouped by
 * Statement.getFileName. mergeStatementByFile then collapses each file's statements into one
 * Statement per start line.
 */
package net.jallelia.plugin.resources.sbfl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jallelia.plugin.resources.objectStructure.Statement;
import net.jallelia.plugin.resources.objectStructure.StatementPosition;
import net.jallelia.plugin.resources.objectStructure.TestCase;
import net.jallelia.plugin.resources.sbfl.formula.Formula;
import net.jallelia.plugin.resources.sbfl.formula.FormulaFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * usage:
 * <pre>
 * transform result json to statements List
 * </pre>
 */
public class Json2Statement {

    private String programName;

    private List<TestCase> testcases;

    /**
     * Keyed by file name, with each list in graph, block and statement order; built once in the
     * constructor and handed out as the same map by getUnmergedStatements.
     */
    private Map<String, ArrayList<Statement>> statements;

    /**
     * The order matters: initStatements needs the filled test case list. Any missing JSON key
     * makes org.json throw JSONException out of the constructor.
     */
    public Json2Statement(JSONObject testResult, JSONObject coverage, JSONObject graph) {
        this.programName = initProgramName(testResult);
        this.testcases = initTestCases(coverage, testResult);
        this.statements = initStatements(graph, this.testcases);
    }

    public String getProgramName() {
        return programName;
    }

    public List<TestCase> getTestcases() {
        return testcases;
    }

    private Map<String, ArrayList<Statement>> getUnmergedStatements() {
        return statements;
    }

    /**
     * Turns '<' and '>' into '#' and ':' into '-', so "a<b>:c" becomes "a#b#-c"; the result is the
     * key under which a test case stores coverage.
     */
    private String replaceChar(String graphName) {
        return graphName.replace("<", "#")
                .replace(">", "#")
                .replace(":", "-");
    }

    /**
     * <pre>
     * {
     *     proName: "xxxx",
     *     classes: []
     * }
     * </pre>
     *
     * @param testResult result json of running test cases
     * @return program name
     */
    private String initProgramName(JSONObject testResult) {
        String programName = testResult.getString("proName");
        return programName;
    }

    /**
     * <pre>
     * {
     *     classes: [{
     *         className,
     *         testCases: [{
     *             methodName,
     *             success: 0&1    1 denotes success and anything else fail
     *         }]
     *     }]
     * }
     * </pre>
     */
    private List<TestCase> initTestCases(JSONObject coverage, JSONObject testResult) {
        // A test case is added once, at the first tested class it covers.
        List<TestCase> testCaseList = new ArrayList<>();
        // Keyed by TestCase.getName(), the name that coverage keys are matched against; a later
        // test with the same name replaces the earlier one.
        Map<String, TestCase> testCaseMap = new HashMap<>();
        JSONArray testCaseArray = testResult.getJSONArray("classes");
        for (int i = 0; i < testCaseArray.length(); i++) {
            JSONObject tmp = testCaseArray.getJSONObject(i);
            String className = tmp.getString("className");
            JSONArray testCasesArray = tmp.getJSONArray("testCases");
            for (int j = 0; j < testCasesArray.length(); j++) {
                JSONObject testCaseObject = testCasesArray.getJSONObject(j);
                // Only a success value of exactly 1 counts as passed; 0, 2 or any other integer
                // counts as failed.
                boolean isSuccess = testCaseObject.getInt("success") == 1;
                String methodName = testCaseObject.getString("methodName");
                TestCase tc = new TestCase(methodName, className, isSuccess);
                testCaseMap.put(tc.getName(), tc);
            }
        }

        {
            // The test case list is ordered by the order in which coverage keys are iterated,
            // which JSONObject does not fix.
            Iterator<String> outerIte = coverage.keys();
            while (outerIte.hasNext()) {
                String testedName = outerIte.next();
                JSONObject testCoverage = coverage.getJSONObject(testedName);

                Iterator<String> innerIte = testCoverage.keys();
                while (innerIte.hasNext()) {
                    String methodFullName = innerIte.next();
                    /** 覆盖信息 */
                    int[] coverageList = JSONArray2List(testCoverage.getJSONArray(methodFullName));
                    /** key, testcase全名 */
                    TestCase tc = testCaseMap.get(methodFullName);
                    // Every method name in coverage must appear in the test result; otherwise tc
                    // is null here and this call throws NullPointerException.
                    tc.putToMap(replaceChar(testedName), coverageList);
                    // contains is a linear scan, so building the list takes time that grows with
                    // the square of the number of test cases.
                    if (!testCaseList.contains(tc))
                        testCaseList.add(tc);
                }
            }
        }
        return testCaseList;
    }

    /**
     * load statements
     * <pre>
     * {
     *     graphs: [{
     *         graphName,
     *         blocks: [{
     *             blockNo: 0&1&..&n,
     *             statements: [{
     *                 content,
     *                 Sline,
     *                 Spos,
     *                 Eline,
     *                 Epos
     *             }]
     *         }]
     *     }]
     * }
     * </pre>
     */
    private Map<String, ArrayList<Statement>> initStatements(JSONObject graph, List<TestCase> testcases) {
        Map<String, ArrayList<Statement>> statementMap = new HashMap<>();
        // One formula instance scores every statement of every graph.
        Formula formula = FormulaFactory.getFormula();
        JSONArray graphArray = graph.getJSONArray("graphs");
        for (int i = 0; i < graphArray.length(); i++) {
            JSONObject graphObject = graphArray.getJSONObject(i);
            String graphName = graphObject.getString("graphName");
            JSONArray blockArray = graphObject.getJSONArray("blocks");
            for (int j = 0; j < blockArray.length(); j++) {
                JSONObject block = blockArray.getJSONObject(j);
                int blockNo = block.getInt("blockNo");
                JSONArray statementArray = block.getJSONArray("statements");
                for (int k = 0; k < statementArray.length(); k++) {
                    JSONObject s = statementArray.getJSONObject(k);
                    Statement statement = new Statement(s.getString("content"), new StatementPosition(s.getInt("Sline"), s.getInt("Spos"), s.getInt("Eline"), s.getInt("Epos")), graphName, blockNo);
                    // calculate must run first, because it fills the ep, ef, np and nf values that
                    // calSusp reads on the next line.
                    statement.calculate(testcases);
                    statement.setSuspiciousness(formula.calSusp(statement.getEp(), statement.getEf(), statement.getNp(), statement.getNf()));
                    String fileName = statement.getFileName();
                    // Each file name gets its list on first sight; later statements are appended
                    // in input order.
                    if (statementMap.containsKey(fileName)) {
                        statementMap.get(fileName).add(statement);
                    } else {
                        ArrayList<Statement> sList = new ArrayList<>();
                        sList.add(statement);
                        statementMap.put(fileName, sList);
                    }
                }
            }
        }
        return statementMap;
    }

    /**
     * Copies the JSON array into an int array of the same length; a non-numeric element makes
     * getInt throw JSONException.
     */
    private int[] JSONArray2List(JSONArray jsonArray) {
        int[] array = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            array[i] = jsonArray.getInt(i);
        }
        return array;
    }

    public Map<String, ArrayList<Statement>> mergeStatementByFile() {
        /* 按照文件名分组，群分成最基础的语句的集合 */
        Map<String, ArrayList<Statement>> unmergedStatementsByFile = getUnmergedStatements();
        /** 按照文件名分组，每组分成每行的语句的集合 */
        Map<String, ArrayList<Statement>> mergedMapByFile = new HashMap<String, ArrayList<Statement>>();

        Set<String> keySets = unmergedStatementsByFile.keySet();
        Iterator<String> iterator = keySets.iterator();
        while (iterator.hasNext()) {
            Map<Integer, ArrayList<Statement>> statementLineMap = new HashMap<Integer, ArrayList<Statement>>();
            ArrayList<Statement> mergedStatements = new ArrayList<Statement>();

            String fName = iterator.next();
            ArrayList<Statement> tmpList = unmergedStatementsByFile.get(fName);
            for (Statement st : tmpList) {
                StatementPosition tmpPos = st.getPosition();
                // Statements with a positive height are dropped from the merged result entirely.
                if (tmpPos.getHeight() > 0) {
                    continue;
                }
                if (!statementLineMap.containsKey(tmpPos.getSline())) {
                    ArrayList<Statement> group = new ArrayList<Statement>();
                    group.add(st);
                    statementLineMap.put(tmpPos.getSline(), group);
                } else {
                    statementLineMap.get(tmpPos.getSline()).add(st);
                }
            }
            /* 一次Map的处理，只生成那群文件里的东西 */
            Set<Integer> keySet = statementLineMap.keySet();
            Iterator<Integer> it = keySet.iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                ArrayList<Statement> group = statementLineMap.get(key);
                if (group == null) {
                    continue;
                }
                double maxSus = group.get(0).getSuspiciousness();
                int minSpos = group.get(0).getPosition().getSpos();
                int maxEpos = group.get(0).getPosition().getEpos();
                StringBuffer contentBuffer = new StringBuffer();

                for (Statement tmpSt : group) {
                    if (maxSus < tmpSt.getSuspiciousness()) {
                        maxSus = tmpSt.getSuspiciousness();
                    }
                    if (minSpos > tmpSt.getPosition().getSpos()) {
                        minSpos = tmpSt.getPosition().getSpos();
                    }
                    if (maxEpos < tmpSt.getPosition().getEpos()) {
                        maxEpos = tmpSt.getPosition().getEpos();
                    }
                    // Each content is followed by a space, so the merged text ends with one.
                    contentBuffer.append(tmpSt.getContent() + " ");
                }
                Statement merged = new Statement(fName, contentBuffer.toString(), maxSus, new StatementPosition(key, minSpos, maxEpos));
                // Merged statements are added in HashMap key order, not in line order.
                mergedStatements.add(merged);
            }
            // A file whose statements all have a positive height still gets an entry, mapped to an
            // empty list.
            mergedMapByFile.put(fName, mergedStatements);
        }

        return mergedMapByFile;
    }

}
