package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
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
        Process service = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File("target/service.out")).start();
        try {
            boolean up = false;
            for (int i = 0; i < 300 && !up && service.isAlive(); i++) {
                try (Socket s = new Socket("127.0.0.1", Integer.parseInt(ConfigurationCatalog.Key.NET_BASE_PORT.defval))) {
                    up = true;
                }
                catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            assertTrue(up, "the service listens on its base port");
            service.destroy(); // SIGTERM
            assertTrue(service.waitFor(30, TimeUnit.SECONDS), "SIGTERM ends the service");
        }
        finally {
            service.destroyForcibly();
        }
    }
}
