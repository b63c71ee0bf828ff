/*
 * Reads a comma-separated JaCoCo-style report and turns it into line and branch coverage
 * percentages. readJacoco calls readCsv, which returns one String array per data row after the
 * header. It then sums columns 5 to 8 over all rows and divides the covered count by missed plus
 * covered.
 */
package net.jallelia.plugin.util.jacoco;

import com.csvreader.CsvReader;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CSVFileUtil {

    /**
     * Reads the file as GBK text and drops the first row as the header. A name that fails isCsv is
     * never opened and yields a single row holding "No csv".
     */
    public List<String[]> readCsv(String filePath) throws Exception{
        List<String[]> csvList = new ArrayList<>();
        if (isCsv(filePath)) {
            CsvReader reader = new CsvReader(filePath, ',', Charset.forName("GBK"));
            reader.readHeaders(); // 跳过表头   如果需要表头的话 不要写该行。
            while (reader.readRecord()) {
                csvList.add(reader.getValues());
            }
            reader.close();
            return csvList;
        } else {
            String [] noCsv = {"No csv"};
            csvList.add(noCsv);
            return csvList;
        }
    }

    /**
     * 判断文件是否为CSV文件
     *
     * @param fileName 文件名
     * @return 判断结果
     */
    private boolean isCsv(String fileName) {
        // The extension match ignores case, and at least one character must come before the dot,
        // so "a.CSV" passes and ".csv" does not.
        return fileName.matches("^.+\\.(?i)(csv)$");
    }

    // 从CSV中获取数据
    public static String[] readJacoco(String filePath) throws Exception {
        String [] score=new String[2];
        CSVFileUtil su = new CSVFileUtil();
        List<String[]> list = su.readCsv(filePath);
        //将其中的方法，分支数量等数据取出
        int length=list.size();
        double[] bm=new double[length];
        double[] bc=new double[length];
        double[] lm=new double[length];
        double[] lc=new double[length];
        for (int r = 0; r < list.size(); r++) {
            // Columns 5 and 6 feed the branch totals and columns 7 and 8 the line totals, and each
            // of these cells must parse as an int.
            bm[r]=Integer.parseInt(list.get(r)[5]);
            bc[r]=Integer.parseInt(list.get(r)[6]);
            lm[r]=Integer.parseInt(list.get(r)[7]);
            lc[r]=Integer.parseInt(list.get(r)[8]);
            for (int c = 5; c <= 8; c++) { //取出5,6,7,8的四组数据
                String cell = list.get(r)[c];
            }
        }
        double branchm=0;
        double branchc=0;
        double linem=0;
        double linec=0;
        for(int l=0;l<list.size();l++) {
            branchm=branchm+bm[l];
            branchc=branchc+bc[l];
            linem=linem+lm[l];
            linec=linec+lc[l];
        }
        //动态计算覆盖率
        DecimalFormat dcmFmt=new DecimalFormat("0.00");
        // Example: 3 missed and 9 covered branches give 9 / 12 * 100, formatted as "75.00". A zero
        // total makes 0.0/0.0, which is NaN rather than an exception.
        String branchscore= dcmFmt.format(branchc/(branchm+branchc)*100);
        String linescore= dcmFmt.format(linec/(linec+linem)*100);
        // Index 0 holds the line score and index 1 the branch score, the reverse of the order in
        // which they are computed.
        score[0]=linescore;
        score[1]=branchscore;
        return score;
    }


}
