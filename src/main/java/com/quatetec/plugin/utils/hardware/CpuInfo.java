/*
 * Finds the highest rated CPU clock on an Android device by reading Linux sysfs and procfs files.
 * getMaxCpuFreq first settles how many cores to probe. It tries the possible and present range
 * files, then a count of cpuN directories, then the processor lines counted by readCpuInfo. It
 * then reads each core's cpuinfo_max_freq, falling back to running cat on the same path, and keeps
 * the largest value. readCpuInfo also reports the Hardware line, and no state is kept between
 * calls.
 */
package com.quatetec.plugin.utils.hardware;

import app.report.internal.tracker.AgentUtils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CpuInfo {

    /**
     * Result of one /proc/cpuinfo scan: the last Hardware value seen, or null if none, and the
     * processor count, or -1 when no processor line was found.
     */
    public static class CpuReport {
        public String hardware;
        public int cpuCount;
    }


    /**
     * Reads a cpu range of the form "0-N" from the given sysfs file.
     *
     * @return N + 1, or -1 if the file cannot be read or has another format.
     */
    private static int readCpuRange(String path) {
        int cpuCount = -1;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            reader.close();
            if (line != null) {
                // matches needs the whole line to fit, so "0-7" gives 8, while a lone "0" or a
                // list such as "0-3,5" leaves -1.
                if (line.matches("0-[\\d]+$")) {
                    cpuCount = Integer.parseInt(line.substring(2)) + 1;
                }
            }
        } catch (IOException e) {
            // Ignore pseudo-files that throw exceptions.
        } finally {
            // Runs even when the stream constructor or readLine throws, so the stream is released
            // on the error path too.
            AgentUtils.closeQuietly(new Closeable[]{is});
        }
        return cpuCount;
    }

    /**
     * Accepts entries named "cpu" followed only by digits, such as "cpu0" or "cpu12", and rejects
     * "cpufreq" or "cpuidle"; a bare "cpu" also passes because the digit loop runs zero times.
     */
    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File dir) {
            // Check if name is cpu%d.
            String name = dir.getName();
            if (name.startsWith("cpu")) {
                for (int i = 3; i < name.length(); i++) {
                    if (!Character.isDigit(name.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the largest cpuinfo_max_freq value among cores 0 to count-1, in the kernel's kHz
     * units, or -1 when no core yields a number.
     */
    public static int getMaxCpuFreq() {
        // result holds the core count to probe; on releases up to GINGERBREAD_MR1 the sysfs block
        // is skipped and it stays 1, so only cpu0 is probed.
        int result = 1;
        int cpuCount = -1;
        // Using /sys/devices/system/cpu/possible instead of /proc/cpuinfo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                cpuCount = readCpuRange("/sys/devices/system/cpu/possible");
                if (cpuCount == -1) {
                    cpuCount = readCpuRange("/sys/devices/system/cpu/present");
                }
                if (cpuCount == -1) {
                    // Fallback to parsing /sys/devices/system/cpu directly.
                    cpuCount = new File("/sys/devices/system/cpu/").listFiles(cpuDirFilter).length;
                }
            } catch (SecurityException e) {
            } catch (NullPointerException e) {
            }
            result = cpuCount;
        }

        // Reached with -1 only after every sysfs source failed; the /proc/cpuinfo processor count
        // is the last resort, and if it fails too the loop is skipped and -1 is returned.
        if (result == -1) {
            CpuInfo.CpuReport report = readCpuInfo();
            if (report.cpuCount != -1) {
                result = report.cpuCount;
            }
        }

        int maxFreq = -1;
        if (result > 0) {
            for (int i = 0; i < result; i++) {
                int curFreq = -1;
                try {
                    File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                    if (file.exists() && file.canRead()) {
                        byte[] buffer = new byte[128];
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);
                            fis.read(buffer);
                            // Keeps the leading digits only, so "1800000\n" gives pos 7 and
                            // 1800000; text starting with a non-digit gives an empty string, whose
                            // NumberFormatException leaves curFreq at -1, and a run of digits
                            // filling all 128 bytes is swallowed by the outer catch.
                            int pos = 0;
                            while (Character.isDigit(buffer[pos])) {
                                pos++;
                            }
                            String line = new String(buffer, 0, pos);
                            curFreq = Integer.parseInt(line);
                        } catch (NumberFormatException ex) {
                        } finally {
                            AgentUtils.closeQuietly(new Closeable[]{fis});
                        }
                    }
                } catch (Throwable e) {
                }

                // When the direct read fails, the same file is read through a cat child process;
                // output that does not parse as a number after trimming resets curFreq to -1.
                if (curFreq == -1) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        Process process = new ProcessBuilder(new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"}).start();
                        InputStream in = process.getInputStream();
                        byte b[] = new byte[24];
                        while (in.read(b) != -1) sb.append(new String(b));
                        in.close();
                    } catch (Exception e) {
                    }
                    try {
                        curFreq = Integer.parseInt(sb.toString().trim());
                    } catch (Throwable e) {
                        curFreq = -1;
                    }
                }

                // maxFreq starts at -1, so a core that failed never lowers the result and one
                // readable core is enough.
                maxFreq = curFreq > maxFreq ? curFreq : maxFreq;
            }
        }
        return maxFreq;
    }

    /**
     * Scans /proc/cpuinfo line by line; a read error stops the scan but keeps what was counted so
     * far.
     */
    public static CpuReport readCpuInfo() {
        CpuReport report = new CpuReport();

        BufferedReader reader = null;
        FileReader fr = null;
        int processors = 0;
        try {
            fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr);

            boolean isFirst = true;
            String line = reader.readLine();
            // Reading goes on to the end, past the empty lines between processor blocks.
            while (line != null) {
                // Splits on the first colon followed by whitespace, so "processor\t: 0" yields the
                // key "processor\t" and the value "0"; lines without that separator, such as blank
                // ones, give one element and are ignored. Key matching is a case-sensitive
                // substring test.
                String[] pair = line.split(":\\s+", 2);
                if (isFirst && pair.length > 1) {
                    isFirst = false;
                }
                // 该值为核数
                if (pair.length > 1 && pair[0].contains("processor")) {
                    ++processors;
                }
                if (pair.length > 1 && pair[0].contains("Features")) {
                }
                if (pair.length > 1 && pair[0].contains("implementer")) {
                }
                if (pair.length > 1 && pair[0].contains("architecture")) {
                }
                if (pair.length > 1 && pair[0].contains("variant")) {
                }
                if (pair.length > 1 && pair[0].contains("part")) {
                }
                if (pair.length > 1 && pair[0].contains("revision")) {
                }
                // Later Hardware lines overwrite earlier ones, so the last one wins.
                if (pair.length > 1 && pair[0].contains("Hardware")) {
                    report.hardware = pair[1];
                }

                if (pair.length > 1 && pair[0].contains("Revision")) {
                }
                if (pair.length > 1 && pair[0].contains("Serial")) {
                }
                //读取下一行
                line = reader.readLine();
            }

        } catch (Throwable e) {
        } finally {
            AgentUtils.closeQuietly(new Closeable[]{reader, fr});
        }

        // Zero processor lines map to -1, the same failure marker getMaxCpuFreq tests for.
        report.cpuCount = processors == 0 ? -1 : processors;
        return report;
    }

}
