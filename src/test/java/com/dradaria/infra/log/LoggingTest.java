/*
 * Checks the logging layer under Robolectric, where ShadowLog captures logcat so tests can read it
 * back. The minimum level decides which Logger calls reach logcat. A FileLogWriter set on Logger
 * appends formatted lines to a file named for today's date in a temporary folder, moves on to new
 * files past a size limit, and deletes the oldest past a file count. Those writes run on the
 * writer's executor, so every file check first calls drain. tearDown puts Logger back to no file
 * writer and ERROR, the level the first test expects at its start.
 */
package com.dradaria.infra.log;

import static org.junit.Assert.*;

import android.util.Log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * Today's date as year, month and day joined by underscores, matching the name of the file the
     * writer is expected to open.
     */
    private static final String DAY = new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date());

    /**
     * Gives each test a fresh empty directory that is deleted afterwards, so file counts always
     * start from zero.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Logger keeps its writer and level in static state, so each test's changes are undone
        // here before the next test runs.
        Logger.setFileWriter(null);
        Logger.setMinLevel(LogLevel.ERROR);
    }

    @Test
    public void levelFilterDecidesWhatReachesLogcat() {
        // With ERROR as the minimum, WARN falls below the threshold and ERROR passes.
        assertFalse(Logger.isLoggable(LogLevel.WARN));
        assertTrue(Logger.isLoggable(LogLevel.ERROR));

        // info is below ERROR, so only the error call should reach logcat, with its %d argument
        // formatted into "kept 1".
        Logger.info("T", "dropped");
        Logger.logError("T", "kept %d", 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("kept 1", logs.get(0).msg);

        // Lowering the minimum to INFO lets the same call through, which brings the tag's count to
        // two.
        Logger.setMinLevel(LogLevel.INFO);
        Logger.info("T", "now kept");
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
    }

    @Test
    public void errorLandsAsALineInTodaysLogFile() throws Exception {
        // The arguments are directory, file count and maximum size; with 10000 a single short line
        // stays in one file.
        FileLogWriter writer = new FileLogWriter(folder.getRoot().getPath(), 3, 10000);
        Logger.setFileWriter(writer);

        // The write is queued on the executor, so drain must finish before the file is read.
        Logger.logError("T", "disk %s", "full");
        drain(writer);

        String text = read(new File(folder.getRoot(), DAY + ".log"));
        // Only the tail is checked: level in parentheses, tag, message, a trailing space and CRLF.
        assertTrue(text, text.endsWith("(ERROR) T: disk full \r\n"));
    }

    @Test
    public void entriesPastMaxSizeGoOnInNewFilesWithNoneLostAndTheFileCountKept() throws Exception {
        // A limit of 60 is small enough that every file is expected to hold exactly one entry.
        FileLogWriter writer = new FileLogWriter(folder.getRoot().getPath(), 3, 60);

        // 500 writes with a count of 3 force many new files, and only the last three should
        // remain.
        for (int i = 0; i < 500; i++) {
            writer.write(LogLevel.ERROR, "T", "entry" + i, null);
        }
        drain(writer);

        // Tag "a" is where the writer reports its own failures, as the late write below shows, so
        // an empty list means no write failed.
        assertTrue(ShadowLog.getLogsForTag("a").isEmpty());
        File[] files = folder.getRoot().listFiles();
        // Older files were deleted as new ones opened, which keeps the count at 3.
        assertEquals(3, files.length);
        for (File file : files) {
            // Each surviving file must hold exactly one entry line that ends in a space and CRLF.
            assertTrue(file.getName(), read(file).matches("[^\\n]* T: entry\\d+ \r\n"));
        }

        // A rotation that can't make the folder drops the entry with a log.
        ReflectionHelpers.setField(writer, "logDir", files[0].getPath());
        // files[0] is a plain file, so using its path as the log directory makes creating a folder
        // under it fail.
        writer.write(LogLevel.ERROR, "T", "late", null);
        drain(writer);
        // The one dropped entry is expected to produce two lines under tag "a".
        assertEquals(2, ShadowLog.getLogsForTag("a").size());
    }

    @Test
    public void oldestLogIsDeletedWhenANewOneOpensPastTheFileCount() throws Exception {
        // The first file is older by both name and modification time, so it is the oldest
        // whichever way the writer orders them.
        File oldest = folder.newFile("2001_01_01.log");
        File older = folder.newFile("2001_01_02.log");
        oldest.setLastModified(1000000L);
        older.setLastModified(2000000L);

        // The constructor alone opens today's file; with a count of 2, that makes three files, so
        // the oldest must go.
        new FileLogWriter(folder.getRoot().getPath(), 2, 100);

        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertTrue(new File(folder.getRoot(), DAY + ".log").exists());
    }

    /**
     * Submits an empty task to the writer's executor and waits for it; the tests rely on this to
     * mean that writes queued earlier are done.
     */
    private static void drain(FileLogWriter writer) throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(writer, "executor")).submit(() -> { }).get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
