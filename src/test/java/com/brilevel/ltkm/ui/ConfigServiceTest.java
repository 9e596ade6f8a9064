/*
 * Starts a service on base port 24500, then uses the port dialog to save port 24600 with SSL and
 * secret "abc". It runs the dialog table's test and waits for its callback, then expects all four
 * rows Up, the service's catalog at 24600, and no echo answer on the old port. The listeners are
 * stopped in finally even if an assertion fails.
 */
package com.brilevel.ltkm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.LTKMDatabaseInitializer;
import com.brilevel.ltkm.LTKMService;

import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Edit -> Port...: the dialog saves the settings, the service restarts its listeners on message, the table shows them Up. */
public class ConfigServiceTest
{
    @Test
    void savedPortsAreRestartedByTheServiceAndShownUp() throws Exception
    {
        LTKMDatabaseInitializer.main(new String[0]);
        ConfigurationCatalog cat = new ConfigurationCatalog(new DatabaseManager(), null);
        cat.setBasePort(24500);
        LTKMService service = new LTKMService();
        try
        {
            ConfigService dlg = new ConfigService((Frame) null, cat);
            dlg.m_port.setText("24600");
            dlg.m_ssl.setSelected(true);
            dlg.m_secret.setText("abc");
            // save must report success before the table's test is run.
            assertTrue(dlg.save());
            CountDownLatch done = new CountDownLatch(1);
            dlg.m_table.runTest(dlg, done::countDown, true);
            // Waits up to 60 s for the table's test to call back.
            assertTrue(done.await(60, TimeUnit.SECONDS));
            for (int row = 0; row < 4; row++)
                assertEquals(Boolean.TRUE, dlg.m_table.getData().getValueAt(row, 0), "row " + row);
            assertEquals(24600, service.getConfigCatalog().getBasePort());
            // No answer on 24500 shows the old listeners were closed and not just joined by new
            // ones.
            assertEquals(false, TestService.sendEcho(cat, 24500, false));
            dlg.dispose();
        }
        finally
        {
            service.getCommunicator().stop();
        }
    }
}
