/*
 * Appends formatted log entries to dated files in one directory, moving to a new file when the day
 * changes or an entry would push the file past the size limit. write formats each entry on the
 * caller's thread and hands it to a single-thread executor. That thread checks shouldRotate, calls
 * rotateFile when needed and writes through the shared BufferedWriter. rotateFile first trims the
 * directory with deleteOldFiles, then picks or creates today's file and opens it with openWriter.
 * The writer, calendar and size counter are touched only by the constructor and that executor
 * thread.
 */
package com.dradaria.infra.log;

import android.util.Log;

import com.dradaria.infra.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogWriter {
    private static final String logTag = "a";

    /**
     * Static and shared by all writers; while empty every tag passes, otherwise only listed tags
     * are written.
     */
    private static List<String> tagFilter = new ArrayList<>();
    /**
     * File names start with the day in this form, and rotateFile finds today's files by that
     * prefix.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    private static SimpleDateFormat entryTimeFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private static final String zipSuffix = "_log.zip";

    private int maxFileCount;
    /**
     * Compared against character counts, not bytes.
     */
    private int maxFileSize;
    private ExecutorService executor;
    private BufferedWriter writer;
    private Calendar calendar;
    /**
     * Starts from the file's length on opening and grows by each entry's character count.
     */
    private long currentFileSize;
    private String logDir;

    /**
     * Writes run on one background thread, so entries keep their order.
     */
    public FileLogWriter(String logDir, int maxFileCount, int maxFileSize) {
        this.logDir = logDir;
        this.maxFileCount = maxFileCount;
        this.maxFileSize = maxFileSize;
        this.executor = Executors.newSingleThreadExecutor();
        rotateFile(0);
    }

    /**
     * Opens in append mode, so entries written earlier the same day are kept.
     */
    private void openWriter(File logFile) {
        try {
            this.writer = new BufferedWriter(new FileWriter(logFile, true));
            currentFileSize = logFile.length();
        } catch (IOException e) {
            Log.e(logTag, "Failed to create file writer", e);
        }
    }

    /**
     * With maxFileSize 1000 and 990 already counted, a 20-character entry triggers rotation; so
     * does the first entry on a new day, since the day of year differs.
     */
    private boolean shouldRotate(String entry) {
        Calendar now = Calendar.getInstance();
        return  (currentFileSize + entry.length() > maxFileSize) ||
                calendar.get(Calendar.YEAR) != now.get(Calendar.YEAR) ||
                calendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Deletes at most one .log file per rotation, the first one after FileUtils.sortFiles, and
     * only when the count has reached maxFileCount.
     */
    private void deleteOldFiles() {
        FilenameFilter staticFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        };

        File dir = new File(logDir);
        File[] res = dir.listFiles(staticFilter);
        if (res == null) {
            return;
        }

        if (res.length >= maxFileCount) {
            FileUtils.sortFiles(res);
            res[0].delete();
        }
    }

    /**
     * nextEntrySize lets the size check count the entry about to be written, so a size rotation
     * does not reopen the file that just filled up.
     */
    private void rotateFile(int nextEntrySize) {
        File logDirPath = FileUtils.getOrCreateDirectory(logDir);
        if (logDirPath == null) {
            Log.e(logTag, "Failed to create log directory");
            return;
        }


        deleteOldFiles();

        // Resets the day that shouldRotate compares against.
        calendar = Calendar.getInstance();

        // Build new log file name
        final String timeString = fileDateFormat.format(calendar.getTime());
        File file = null;
        FilenameFilter staticFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(timeString);
            }
        };
        File[] res = logDirPath.listFiles(staticFilter);
        if (res != null && res.length > 0) {
            FileUtils.sortFiles(res);
            // The last file after sorting is taken as today's current one and is reused if the
            // next entry still fits.
            file = res[res.length - 1];

            // In case the next entry would pass the max file size, continue to next index
            if (file.length() + nextEntrySize > maxFileSize) {
                // The next index is the first free one from the count of today's files on:
                // <day>.log and <day>_1.log give <day>_2.log.
                int index = res.length;
                do {
                    file = new File(logDirPath + File.separator
                            + timeString + "_" + index++ + ".log");
                } while (file.exists());
            }
        } else {
            file = new File(logDirPath + File.separator + timeString + ".log");
        }

        if (!file.exists()) {
            try {
                // When the file was not created the writer stays null and write drops its entries.
                if (!file.createNewFile()) {
                    Log.e(logTag, String.format("New log file %s was not created", file.getName()));
                    return;
                }
            } catch (IOException e) {
                Log.e(logTag, String.format("Failed to create new log file %s", file.getName()), e);
            }
        }
        openWriter(file);
    }

    /**
     * Drops the entry when no writer is open, also after a failed rotation, or when its tag is
     * filtered out. The timestamp is taken on the caller's thread, under a lock on the shared
     * format, and the writer check, the write and any rotation happen on the executor.
     */
    public void write(LogLevel level, final String tag, String msg, Throwable t) {
        if (!tagFilter.isEmpty() && !tagFilter.contains(tag)) {
            return;
        }

        final String time;
        // SimpleDateFormat keeps mutable state, so concurrent callers would corrupt each other's
        // output without this lock.
        synchronized (entryTimeFormat) {
            time = entryTimeFormat.format(System.currentTimeMillis());
        }
        // Entries look like "<time> (ERROR) net: timed out <throwable>"; with no throwable a
        // trailing space stays before the CRLF.
        final String entry = String.format("%s (%s) %s: %s %s\r\n",
                time, level.toString(), tag, msg, t == null ? "" : t);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The writer is closed and nulled before rotating, so a failed rotation leaves
                    // no closed writer in use.
                    if (writer != null && shouldRotate(entry)) {
                        writer.close();
                        writer = null;
                        rotateFile(entry.length());
                    }
                    // Null when the constructor's or this rotation opened no file.
                    if (writer == null) {
                        Log.e(logTag, "Can not write to file, no writer");
                        return;
                    }

                    writer.write(entry);
                    writer.flush();
                    // Counts the characters just written, which is what shouldRotate compares with
                    // maxFileSize.
                    currentFileSize = currentFileSize + entry.length();
                } catch (IOException e) {
                    Log.e(logTag, "Failed to write to log", e);
                }
            }
        });
    }
}
