/*
 * Covers two utility edge cases: InfoFileParser reading a final line that has no newline, and a
 * one-thread ThreadPool that keeps running tasks after one throws.
 */
package com.brilevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The utilities that no job test reaches with ordinary input. */
public class UtilitiesTest
{
    @Test
    void infoFileWhoseLastLineHasNoNewlineIsRead(@TempDir File dir) throws Exception
    {
        File f = new File(dir, "configdb.info");
        // The second value "3.0" ends the file without a newline and must still be read.
        Files.writeString(f.toPath(), "dcrSysProductName.0 => E520\ndcrSysVersion.0 => 3.0");
        InfoFileParser p = new InfoFileParser(f);
        assertEquals("E520", p.getProductName());
        assertEquals("3.0", p.getSysVersion());
    }

    @Test
    void threadPoolRunsTasksAfterOneThrows() throws Exception
    {
        ThreadPool pool = new ThreadPool(1);
        CountDownLatch ran = new CountDownLatch(1);
        // The only worker thread meets this exception first and must survive it, or the latch
        // below times out after 5 s.
        pool.add(() -> { throw new IllegalStateException("task failed"); });
        pool.add(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.stopPool();
    }
}
