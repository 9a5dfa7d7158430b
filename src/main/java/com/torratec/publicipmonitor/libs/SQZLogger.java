package com.torratec.publicipmonitor.libs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Log lines kept in memory and saved to a file, one line each. The service thread writes while the
 * logs screen reads, so every access is synchronized.
 */
public class SQZLogger {

    File mFile;
    ArrayList<String> mArrayListLogs = new ArrayList<String>();

    /**
     * Reads back the lines saved earlier, if any.
     */
    public SQZLogger(File file) {
        mFile = file;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                mArrayListLogs.add(line);
            }
        } catch (Exception e) {}
    }

    public synchronized void addLog(String str) {
        mArrayListLogs.add(str);
    }

    /**
     * A copy, so the caller can walk it while lines are added.
     */
    public synchronized ArrayList<String> getLogs() {
        return new ArrayList<String>(mArrayListLogs);
    }

    /**
     * Saved at once, so the cleared lines do not come back on the next start.
     */
    public synchronized void clearAllLogs() {
        mArrayListLogs.clear();
        saveLogs();
    }

    public synchronized void saveLogs() {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(mFile))) {
            for (String str : mArrayListLogs) {
                bw.write(str);
                bw.newLine();
            }
        } catch (Exception e) {}
    }
}
