/*
 * Runs a two-step Maven coverage pipeline on a project directory and scores the result. An initial
 * method cleans, compiles and applies the jcov instr and runtime goals, then the matching exec
 * method runs test plus the mcnode result goal; main calls initialCMD before execCMD. Each build
 * uses the settings.xml in the project's .mvn folder and returns the joined command on success or
 * a status word otherwise. CatchJson and CatchObject then load coverage.json and project.json, and
 * CalculateNode weights each captured node by its template weight to give four percentages.
 */
package net.jallelia.plugin.util.jcov;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JcovRunUtil {

    /**
     * This is the Windows test step, run through cmd /c with backslash-joined paths. Any output
     * line containing "BUILD FAILURE" switches the result to "FAILURE", and every line is echoed
     * to the console.
     */
    public static String execCMD(String filepath) {
        String JcovRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            // For filepath D:\Workspace\Tree23 the settings path becomes
            // D:\Workspace\Tree23\.mvn\settings.xml.
            String[] command = { "cmd", "/c", "mvn", "-file", filepath, "-s", filepath+"\\" +".mvn"+"\\" + "settings.xml", "test", "cn.edu.nju:mcnode-maven-plugin:result" };
            JcovRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // The loop ends only at end of stream, so the method waits until the build has
            // finished writing its output.
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("BUILD FAILURE"))
                    JcovRun = "FAILURE";
                System.out.println(line);
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
            return JcovRun;
        } catch (IOException e) {
            // An IOException from launching or reading maps to the same "FAILURE" word as a failed
            // build.
            JcovRun = "FAILURE";

        }
        return JcovRun;
    }

    /**
     * This is the Windows instrumentation step. Besides "FAILURE", it reports "Dependency" when a
     * line contains "dependency not exist", and it returns the joined command if neither marker
     * appears.
     */
    public static String initialCMD(String filepath) {
        String JcovRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "cmd", "/c", "mvn", "-file", filepath, "-s", filepath+"\\" +".mvn"+"\\" + "settings.xml", "clean", "compile", "com.sun.tdk.jcov:jcov-maven-plugin:instr",
                    "com.sun.tdk.jcov:jcov-maven-plugin:runtime" };
            JcovRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Each match overwrites the result, so the last marker seen wins: "dependency not
                // exist" followed later by "BUILD FAILURE" yields "FAILURE", and the reverse order
                // yields "Dependency".
                if (line.contains("BUILD FAILURE"))
                    JcovRun = "FAILURE";
                if (line.contains("dependency not exist"))
                    JcovRun = "Dependency";
                System.out.println(line);
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
            return JcovRun;
        } catch (IOException e) {
            JcovRun = "FAILURE";

        }
        return JcovRun;
    }



    /**
     * Runs the same goals as initialCMD on Unix-like systems, starting mvn through /usr/bin/env so
     * it is looked up on the PATH, with a forward-slash settings path.
     */
    public static String initialSSH(String filepath) {
        String JcovRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "/usr/bin/env", "mvn", "-f", filepath, "-s", filepath+"/" +".mvn"+"/" + "settings.xml",
                    "clean", "compile", "com.sun.tdk.jcov:jcov-maven-plugin:instr",
                    "com.sun.tdk.jcov:jcov-maven-plugin:runtime" };
            JcovRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // The inner loop reads, checks and echoes the remaining output. When it reaches
                // end of stream, the outer condition also reads null, so both loops stop.
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains("BUILD FAILURE"))
                        JcovRun = "FAILURE";
                    if (line.contains("dependency not exist"))
                        JcovRun = "Dependency";
                    System.out.println(line);
                }
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
            return JcovRun;
        } catch (IOException e) {
            JcovRun = "FAILURE";

        }
        return JcovRun;
    }

        /**
         * This is the Unix test step, run through /usr/bin/env. It scans the output for "BUILD
         * FAILURE" but does not echo it.
         */
        public static String execSSH(String filepath) {
            String JcovRun = "";
            Runtime rt = Runtime.getRuntime();
            try {
                BufferedReader bufferedReader = null;
                Process process = null;
                String[] command = { "/usr/bin/env", "mvn", "-f", filepath, "-s", filepath+"/" +".mvn"+"/" + "settings.xml", "test", "cn.edu.nju:mcnode-maven-plugin:result" };
                JcovRun = String.join(" ", command);
                process = rt.exec(command);
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains("BUILD FAILURE"))
                        JcovRun = "FAILURE";
                }
                bufferedReader.close();
                //关闭子进程
                process.destroy();
                process = null;
                return JcovRun;
            } catch (IOException e) {
                JcovRun = "FAILURE";

            }
            return JcovRun;
        }

    /**
     * Works like initialSSH but calls Maven by the fixed path /usr/local/bin/mvn instead of
     * looking it up through env.
     */
    public static String initialSSH2(String filepath) {
        String JcovRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "/usr/local/bin/mvn", "-f", filepath, "-s", filepath+"/" +".mvn"+"/" + "settings.xml",
                    "clean", "compile", "com.sun.tdk.jcov:jcov-maven-plugin:instr",
                    "com.sun.tdk.jcov:jcov-maven-plugin:runtime" };
            JcovRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains("BUILD FAILURE"))
                        JcovRun = "FAILURE";
                    if (line.contains("dependency not exist"))
                        JcovRun = "Dependency";

                    System.out.println(line);
                }
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
            return JcovRun;
        } catch (IOException e) {
            JcovRun = "FAILURE";

        }
        return JcovRun;
    }


    /**
     * This test step pairs with initialSSH2 and uses the same fixed Maven path; only "BUILD
     * FAILURE" changes the result.
     */
    public static String execSSH2(String filepath) {
        String JcovRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "/usr/local/bin/mvn", "-f", filepath, "-s", filepath+"/" +".mvn"+"/" + "settings.xml", "test", "cn.edu.nju:mcnode-maven-plugin:result" };
            JcovRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("BUILD FAILURE"))
                    JcovRun = "FAILURE";
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
            return JcovRun;
        } catch (IOException e) {
            JcovRun = "FAILURE";

        }
        return JcovRun;
    }

    /**
     * Loads a file holding a JSON array, such as coverage.json. Lines are joined without
     * separators, which JSON tolerates because newlines only ever appear as whitespace between
     * tokens. A missing file or an IOException gives an empty array, which CalculateNode treats as
     * a failed run; malformed text throws org.json's unchecked JSONException out of the method.
     */
    public static JSONArray CatchJson(String path){
        String laststr = "";
        JSONArray catchnode = new JSONArray();
        File file = new File(path);
        if (file.exists()){
            System.out.println("here is coverage");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    laststr = laststr+tempString;
                }
                catchnode = new JSONArray(laststr);
                reader.close();
                return catchnode;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the reader again on every path, and closing an already
                // closed BufferedReader has no effect.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }

        }else {
            System.out.println("no coverage");
            System.out.println(path);
        }
        return  catchnode;
    }

    /**
     * Works like CatchJson but expects a JSON object, such as project.json. A missing file gives
     * an empty object.
     */
    public static JSONObject CatchObject(String path){
        String laststr = "";
        JSONObject catchnode = new JSONObject();
        File file = new File(path);
        if (file.exists()){
            System.out.println("here is coverage");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    laststr = laststr+tempString;
                }
                catchnode = new JSONObject(laststr);
                reader.close();
                return catchnode;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }

        }else {
            System.out.println("no coverage");
            System.out.println(path);
        }
        return  catchnode;
    }

    /**
     * Scores coverage by weight rather than by count. The template's "nodes" list maps each node
     * name to a weight, and each captured node adds its weight to its category's total and, if it
     * was caught, to that category's covered amount. The results are two-decimal percentages in
     * the order line, branch, condition, prime path.
     */
    public static String[] CalculateNode(JSONArray catchNode,JSONObject templateNode){
        String[] score = new String[4];
        double[] sum = new double[]{0.0,0.0,0.0,0.0};
        double[] covered = new double[]{0.0,0.0,0.0,0.0};
        System.out.println(System.currentTimeMillis());
        // An empty templateNode (no template file) gives no nodes here and "run failure" below.
        JSONArray nodes = new JSONArray(templateNode.optString("nodes", "[]"));
        double weight = 0.0;
        System.out.println(System.currentTimeMillis());
        System.out.println(catchNode.length());
        System.out.println(templateNode.length());
        // If either input is empty, all four slots become "run failure".
        if(catchNode.length()>0&&templateNode.length()>0){
            Map<String,Double> NodeMap = new HashMap<String,Double>();
            // If a name appears twice, the last weight is kept, because put replaces the earlier
            // entry.
            for (int j = 0;j<nodes.length();j++){
                JSONObject tnode = new JSONObject(nodes.get(j).toString());
                NodeMap.put(tnode.get("name").toString(), Double.parseDouble(tnode.get("weight").toString()));//在map中存入name-weight键值对
            }//先遍历一次生成name-weight的map，后面按名字直接查权重

            for (int i = 0;i< catchNode.length();i++){
                //一部分的node是line等类型
                if (catchNode.get(i).toString().contains("line")){
                    JSONObject node = new JSONObject(catchNode.get(i).toString());
                    // Every nodeName must be present in the template, because a missing name
                    // returns null and unboxing it into a double throws NullPointerException.
                    weight = NodeMap.get(node.get("nodeName").toString());
                    sum[0] += weight;
                    // Coverage is detected by the exact text "ifCatch":true. org.json writes no
                    // space after the colon, so a true flag matches.
                    if (catchNode.get(i).toString().contains("\"ifCatch\":true"))
                        covered[0] += weight;
                } else if (catchNode.get(i).toString().contains("branch")){
                    JSONObject node = new JSONObject(catchNode.get(i).toString());
                    weight = NodeMap.get(node.get("nodeName").toString());
                    sum[1] += weight;
                    if (catchNode.get(i).toString().contains("\"ifCatch\":true"))
                        covered[1] += weight;
                }else  if (catchNode.get(i).toString().contains("condition")){
                    JSONObject node = new JSONObject(catchNode.get(i).toString());
                    weight = NodeMap.get(node.get("nodeName").toString());
                    sum[2] += weight;
                    System.out.println(catchNode.get(i).toString());
                    if (catchNode.get(i).toString().contains("\"ifCatch\":true"))
                        covered[2] += weight;
                }else  if (catchNode.get(i).toString().contains("prime_path")){
                    JSONObject node = new JSONObject(catchNode.get(i).toString());
                    weight = NodeMap.get(node.get("nodeName").toString());
                    sum[3] += weight;
                    if (catchNode.get(i).toString().contains("\"ifCatch\":true"))
                        covered[3] += weight;
                }

            }
            DecimalFormat dcmFmt=new DecimalFormat("0.00");
            // Example: line nodes weighted 2, 3 and 5, with the first two caught, give 5 / 10 *
            // 100, formatted as "50.00". A category with no nodes divides 0.0 by 0.0, which gives
            // NaN instead of throwing.
            String branchscore= dcmFmt.format(covered[1]/sum[1]*100);
            String linescore= dcmFmt.format(covered[0]/sum[0]*100);
            String conditionscore= dcmFmt.format(covered[2]/sum[2]*100);
            String primepathscore= dcmFmt.format(covered[3]/sum[3]*100);
            score[0]=linescore;
            score[1]=branchscore;
            score[2]=conditionscore;
            score[3]=primepathscore;
        }else{
            score[0]="run failure";
            score[1]="run failure";
            score[2]="run failure";
            score[3]="run failure";
        }
        System.out.println(System.currentTimeMillis());
        return score;
    }

    /**
     * Sample run against a local Windows project. It instruments and tests first, because
     * CalculateNode needs the coverage.json and project.json files that those two builds leave
     * under target\mcnode\result.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        System.out.println("start: "+System.currentTimeMillis());
        initialCMD("D:\\Workspace\\Tree23");
        execCMD("D:\\Workspace\\Tree23");
        System.out.println("mvn end: "+System.currentTimeMillis());
        JSONArray catchNode = CatchJson("D:\\Workspace\\Tree23\\target\\mcnode\\result\\coverage.json");
        JSONObject templateNode = CatchObject("D:\\Workspace\\Tree23\\target\\mcnode\\result\\project.json");
        String[] score = CalculateNode(catchNode,templateNode);
        System.out.println("local end: "+System.currentTimeMillis());
        System.out.println("http end: "+System.currentTimeMillis());
        System.out.println(score[0]+"!!!"+score[1]+"???"+score[2]+"..."+score[3]);
        System.out.println(System.currentTimeMillis());
    }


}
