/*
 * Runs the service as a separate JVM, using this JVM's java binary and class path and passing on
 * the url and initurl properties when they are set, and sends its combined output to
 * target/service.out. It polls that file every 100 ms, up to 300 times (about 30 seconds), for the
 * message naming the base port's default value. It then sends SIGTERM and expects the process to
 * end within 30 seconds.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The service started as the README starts it, in a process of its own. */
public class LTKMServiceTest
{
    @Test
    void startsListensAndEndsOnSigterm() throws Exception
    {
        LTKMDatabaseInitializer.main(new String[0]);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String p : new String[] { "url", "initurl" })
            if (System.getProperty(p) != null)
                cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.add(LTKMService.class.getName());
        File out = new File("target/service.out");
        Process service = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        try {
            String listening = "listening on port " + ConfigurationCatalog.Key.NET_BASE_PORT.defval;
            // The loop also stops as soon as the process dies, so a failed start is reported by
            // the next assertion instead of waiting out the whole loop.
            for (int i = 0; i < 300 && service.isAlive() && !Files.readString(out.toPath()).contains(listening); i++)
                Thread.sleep(100);
            assertTrue(Files.readString(out.toPath()).contains(listening), "the service listens on its base port");
            assertTrue(service.isAlive());
            service.destroy(); // SIGTERM
            assertTrue(service.waitFor(30, TimeUnit.SECONDS), "SIGTERM ends the service");
        }
        finally {
            // Runs even after a failed assertion, so no service process outlives the test.
            service.destroyForcibly();
        }
    }
}
