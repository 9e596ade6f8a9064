/*
 * Starts the launcher on a desktop with no system tray and checks, in a fixed order, that it shows
 * its main window, and that closing that window hides it and resets the running flag in the system
 * preferences to 0. The setup initializes the database, clears the flag, constructs the launcher
 * and finds its window among all frames. A third, unordered test expects opening a URI through the
 * platform to throw.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.security.Permission;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Runs under Xvfb, a desktop without a system tray. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LTKMLauncherTest
{
    /**
     * Found once in startLauncher, and shared by the ordered tests, so test 2 closes the same
     * window that test 1 saw showing.
     */
    private static LTKMUI ui;

    @BeforeAll
    static void startLauncher()
    {
        LTKMDatabaseInitializer.main(new String[0]);
        // as after a clean exit (a launcher killed earlier on this machine leaves the flag set)
        Preferences.systemRoot().putInt("Brilevel-ltkmrunning", 0);
        // Constructing the launcher starts it; with no tray it opens the main window, which the
        // loop below picks out of all frames by type.
        new LTKMLauncher();
        for (Frame f : Frame.getFrames())
            if (f instanceof LTKMUI)
                ui = (LTKMUI) f;
    }

    @Test
    @Order(1)
    void launcherWithoutTrayOpensMainWindow()
    {
        assertTrue(ui.isShowing());
    }

    @Test
    @Order(2)
    void closingTheWindowClearsRunningFlag()
    {
        // Set to 1 first, so the later check for 0 shows that the close path reset the flag, not
        // the setup.
        Preferences.systemRoot().putInt("Brilevel-ltkmrunning", 1);
        // LTKMLauncher.exit catches the refused System.exit, so the test JVM lives on
        System.setSecurityManager(new SecurityManager()
        {
            // Every other permission is allowed, so exit is the only check refused.
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try
        {
            // Dispatching WINDOW_CLOSING directly runs the window's close handling without a
            // window manager.
            ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
        }
        finally
        {
            // Removed in finally, so the rest of the run has no security manager even if dispatch
            // throws.
            System.setSecurityManager(null);
        }
        assertFalse(ui.isShowing());
        assertEquals(0, Preferences.systemRoot().getInt("Brilevel-ltkmrunning", -1));
    }

    @Test
    void browserWithoutOpenerFails()
    {
        assertThrows(Exception.class, () -> LTKMUI.openWithPlatform(new URI("https://127.0.0.1:29001")));
    }
}
