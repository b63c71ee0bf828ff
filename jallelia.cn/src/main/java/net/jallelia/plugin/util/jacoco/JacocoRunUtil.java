/*
 * Starts a Maven clean install of a given POM as a child process and waits for it by reading its
 * standard output to the end. execCMD goes through cmd /c, while execSSH runs mvn directly and so
 * needs mvn on the PATH as an executable. Otherwise the two behave the same.
 */
package net.jallelia.plugin.util.jacoco;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JacocoRunUtil {
    /**
     * Runs "mvn clean install" on the given POM through cmd, so this is Windows-only. Returns the
     * command string rather than a build status, or "FAILURE" if the launch throws.
     */
    public static String execCMD(String filepath) {
        String jacocoRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "cmd", "/c", "mvn", "-f", filepath, "clean", "install" };
            jacocoRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // readLine blocks until the build writes a line or closes its output, so this loop
            // ends only once the child is done with stdout. The lines themselves are discarded.
            while (bufferedReader.readLine() != null) {
                // 读完子进程输出
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;
        } catch (IOException e) {
            e.printStackTrace();
            jacocoRun = "FAILURE";
        }
        return jacocoRun;
    }

    /**
     * Works like execCMD without the cmd wrapper. It returns the joined command, or "FAILURE" when
     * launching or reading throws IOException.
     */
    public static String execSSH(String filepath) {
        String jacocoRun = "";
        Runtime rt = Runtime.getRuntime();
        try {
            BufferedReader bufferedReader = null;
            Process process = null;
            String[] command = { "mvn", "-f", filepath, "clean", "install" };
            jacocoRun = String.join(" ", command);
            process = rt.exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (bufferedReader.readLine() != null) {
                // 读完子进程输出
            }
            bufferedReader.close();
            //关闭子进程
            process.destroy();
            process = null;

        } catch (IOException e) {
            e.printStackTrace();
            jacocoRun = "FAILURE";
        }
        return jacocoRun;
    }

}
