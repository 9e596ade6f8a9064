/*
 * Drives the running LKM program end to end. start initializes the database, builds LTKMSystem
 * with its UI shown, and starts a daemon thread that answers modal dialogs. standIn writes config
 * DB files through ConfigDBCommand.write and returns the properties naming the IDs it used; load
 * feeds a file to the ConfigDBCruncher. The tests then check database rows, the catalogs, and the
 * UI's tree and tables. popup sends a right-press to a tree or table and clicks a menu item by its
 * text, so the real menu actions run. All tests share one database, UI and temp directory, so
 * DataForts loaded by earlier tests stay loaded.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.DataFortPickupTask;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brilevel.error.BrilevelException;

import standin.ConfigDBCommand;

/**
 * Loads config DBs written by the DataFort stand-in the way ConfigDBLoaderWizard
 * and DataFortPickupTask drive ConfigDBCruncher, and runs the DataFort actions
 * of the popup menus.
 */
public class ConfigDBLoadTest
{
    static LTKMSystem sys;
    static LTKMUI ui;
    static File dir;
    /**
     * The file the answerer picks in any file chooser; set it before an action that opens one.
     */
    static File chooserFile;
    /**
     * Message of each option pane the answerer closed; the popup test fails if one starts with
     * "Error".
     */
    static List<Object> messages = new ArrayList<Object>();

    @BeforeAll
    static void start() throws Exception
    {
        LTKMDatabaseInitializer.main(new String[0]);
        sys = new LTKMSystem(null, true);
        ui = sys.getUI();
        ui.setVisible(true);
        // The config DB files of all tests are written to this temp directory.
        dir = Files.createTempDirectory("cdb").toFile();
        // answers the modal dialogs of the tested actions: OK/Yes, or the file to save
        Thread answerer = new Thread(() -> {
            for (;;) {
                try {
                    // Every 200 ms, answer runs on the event thread because it touches Swing
                    // components; exceptions are swallowed so the loop never ends.
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(ConfigDBLoadTest::answer);
                }
                catch (Exception e) {
                }
            }
        });
        answerer.setDaemon(true);
        answerer.start();
    }

    /**
     * Dialogs found showing in the previous round.
     */
    static List<Window> seen = new ArrayList<Window>();

    /** answers the dialogs that were showing the round before too (see KeyTranslationTest.closeDialogs) */
    static void answer()
    {
        // A dialog is answered only once it has been showing in two rounds in a row, at least
        // about 200 ms apart, so it has been fully shown. Answered dialogs are not kept in seen,
        // so one that stays open is answered again two rounds later.
        List<Window> before = seen;
        seen = new ArrayList<Window>();
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing())
                continue;
            if (!before.contains(w)) {
                seen.add(w);
                continue;
            }
            // Assumes the first child of the content pane is the option pane or file chooser.
            Component c = ((JDialog) w).getContentPane().getComponent(0);
            if (c instanceof JOptionPane) {
                JOptionPane p = (JOptionPane) c;
                messages.add(p.getMessage());
                // With custom options the last one is chosen, e.g. B out of {A, B}; without them,
                // YES_OPTION, which has the same value as OK_OPTION.
                p.setValue(p.getOptions() != null ? p.getOptions()[p.getOptions().length - 1] : (Object) JOptionPane.YES_OPTION);
            }
            else if (c instanceof JFileChooser) {
                ((JFileChooser) c).setSelectedFile(chooserFile);
                ((JFileChooser) c).approveSelection();
            }
        }
    }

    /** a config DB from the stand-in; opts are name, value pairs */
    static Properties standIn(String file, String... opts) throws Exception
    {
        Properties o = new Properties();
        // Pairs in order, e.g. ("type", "2", "quorum", "2/3") gives type=2 and quorum=2/3; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < opts.length; i += 2)
            o.setProperty(opts[i], opts[i + 1]);
        // The returned properties give the IDs the tests look up, such as df.id, cdb.id, mk.id and
        // rc.N.id.
        return ConfigDBCommand.write(new File(dir, file), o);
    }

    /** what ConfigDBLoaderWizard.loadConfigDBGivenLocation does after its checks */
    static void load(String file) throws Exception
    {
        ConfigDBCruncher cruncher = sys.getCDBCruncher();
        // Holds the cruncher's monitor across all three steps, so other code that locks the
        // cruncher cannot run between them.
        synchronized (cruncher) {
            cruncher.loadConfigDB(new File(dir, file).getPath(), "tmp", sys.getAuditor());
            cruncher.storeConfigDB();
            cruncher.processConfigDB();
        }
    }

    static int count(String sql) throws Exception
    {
        ResultSet rs = sys.getDBManager().getConnection().createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    static TreePath select(String dfid)
    {
        // Selects the tree node of the DataFort with this ID and returns its path, or null if no
        // such node exists.
        for (int i = 0; i < ui.dataforts.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) ui.dataforts.getChildAt(i);
            if (((DataFort) n.getUserObject()).getID().equals(dfid)) {
                TreePath p = new TreePath(n.getPath());
                ui.theTree.setSelectionPath(p);
                return p;
            }
        }
        return null;
    }

    /** right-presses c at (x, y) (the popup trigger on Linux) and clicks the item of the menu that opens */
    static void popup(Component c, Rectangle at, String item) throws Exception
    {
        // An empty invokeAndWait waits for the events queued before it to finish.
        SwingUtilities.invokeAndWait(() -> { }); // the screens the last action changed are laid out
        // The press goes straight to the PopupProcessor; get throws if the component has none.
        PopupProcessor pp = (PopupProcessor) Arrays.stream(c.getMouseListeners())
            .filter(l -> l instanceof PopupProcessor).findFirst().get();
        // Presses 2 px inside the left edge, at half the height; popupTrigger is true.
        pp.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
            at.x + 2, at.y + at.height / 2, 1, true, MouseEvent.BUTTON3));
        // The popup that just opened is the first entry of the selected menu path. The path is
        // cleared before the item is clicked.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        MenuSelectionManager.defaultManager().clearSelectedPath();
        // Matches on the exact item text, e.g. "Mark Inactive".
        JMenuItem found = (JMenuItem) Arrays.stream(menu.getComponents())
            .filter(i -> i instanceof JMenuItem && ((JMenuItem) i).getText().equals(item)).findFirst().get();
        found.doClick();
    }

    @Test
    void loadShowsEachKindOfDataFort() throws Exception
    {
        // Pairs of DataFort type and quorum; the number after the slash is the card count, so
        // "2/3" gives 3 cards and "3/5" gives 5.
        String[][] kinds = { { "2", "2/3" }, { "3", "3/5" }, { "8", "2/3" }, { "9", "3/5" }, { "5", "3/5" } };
        for (String[] k : kinds) {
            Properties df = standIn("type" + k[0] + ".df", "type", k[0], "quorum", k[1], "host", "df" + k[0] + ".example",
                "cluster", "0123456789ABCDEF0123");
            load("type" + k[0] + ".df");
            String dfid = df.getProperty("df.id"), cdbid = df.getProperty("cdb.id");
            DataFort d = sys.getCDBCatalog().getDataFortGivenID(dfid);
            assertEquals(Integer.parseInt(k[0]), d.getType());
            assertEquals("df" + k[0] + ".example", d.getHostname());
            // The cruncher keeps a copy of the file in configdbstore under the working directory.
            assertTrue(new File("configdbstore", dfid + "db.df").exists());
            // Each master key is expected to have exactly three keys.
            assertEquals(3, count("SELECT COUNT(*) FROM keytable JOIN encryptedcktable USING (kid) WHERE mkid='" + df.getProperty("mk.id") + "'"));
            assertEquals(1, count("SELECT COUNT(*) FROM clusterinfotable WHERE dfid='" + dfid + "'"));
            int cards = Integer.parseInt(k[1].substring(2));
            String ids = "'" + df.getProperty("rc.1.id") + "'";
            for (int i = 2; i <= cards; i++)
                ids += ",'" + df.getProperty("rc." + i + ".id") + "'";
            assertEquals(cards, count("SELECT COUNT(*) FROM rcardstable WHERE rcid IN (" + ids + ")"));
            // Type 5 keeps its shares in another table than the other types.
            String shares = k[0].equals("5") ? "secretshares_2_0table" : "secretsharestable";
            // 3 cards give 3 × 2 = 6 shares and 5 cards give 10 × 3 = 30.
            assertEquals(cards == 3 ? 3 * 2 : 10 * 3, count("SELECT COUNT(*) FROM " + shares + " WHERE rcid IN (" + ids + ")"));

            ui.refreshTree();
            select(dfid);
            KeyCatalog kc = sys.getKeyCatalog();
            int[] rows = { kc.getCryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length,
                kc.getSANCryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length,
                kc.getISCSICryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length,
                kc.getPoolCryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length };
            boolean[] shown = { ui.dfcryptTablePane.isVisible(), ui.dfsancryptTablePane.isVisible(),
                ui.dfiscsicryptTablePane.isVisible(), ui.dfpoolcryptTablePane.isVisible() };
            // Index into rows and shown: type 3 picks the SAN table (1), 8 iSCSI (2), 9 pool (3),
            // and 2 and 5 the plain cryptainer table (0).
            int kind = "3".equals(k[0]) ? 1 : "8".equals(k[0]) ? 2 : "9".equals(k[0]) ? 3 : 0;
            assertEquals(3, rows[kind], "cryptainers of type " + k[0]);
            assertTrue(shown[kind], "table of type " + k[0]);
        }
    }

    @Test
    void scheduledPickupLoadsTheFileAgainAtTheInterval() throws Exception
    {
        Properties df = standIn("pickup.df", "type", "2");
        load("pickup.df");
        String dfid = df.getProperty("df.id"), cdbid = df.getProperty("cdb.id");
        ui.refreshTree();
        // Opening the update settings wizard from the DataFort's popup must show it.
        popup(ui.theTree, ui.theTree.getPathBounds(select(dfid)), "Configure DataFort Update Settings...");
        assertTrue(ui.theCDBConfigureWiz.isVisible());
        // what its Finish button does, with an interval of 300 ms
        sys.getCronManager().addConfigDBPickupTask(ui.theCDBConfigureWiz.buildDataFortTask(dfid, 300,
            new File(dir, "pickup.df").getPath()));
        // addConfigDBPickupTask must also save the task with its interval in tasks.
        assertEquals(1, count("SELECT COUNT(*) FROM tasks WHERE datafortid='" + dfid + "' AND timeinterval=300"));
        // a newer config DB of the same DataFort, with 2 more cryptainers
        standIn("pickup2.df", "update", new File(dir, "pickup.df").getPath(), "crypts", "2");
        // An atomic move means the pickup never sees a half-written file.
        Files.move(new File(dir, "pickup2.df").toPath(), new File(dir, "pickup.df").toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Polls up to 100 × 100 ms, so about 10 s, for the 3 + 2 = 5 cryptainers of the newer
        // file.
        for (int i = 0; i < 100 && sys.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length < 5; i++)
            Thread.sleep(100);
        assertEquals(5, sys.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID(cdbid, dfid).length);
        // the program started again: its CronManager schedules the task saved in tasks; a new interval replaces it
        ((TimerTask) sys.getCronManager().theConfigDBPickups.get(dfid)).cancel();
        // A new CronManager schedules the tasks found in the tasks table, as after a program
        // restart.
        CronManager restarted = new CronManager(sys);
        TimerTask saved = (TimerTask) restarted.theConfigDBPickups.get(dfid);
        restarted.addConfigDBPickupTask(ui.theCDBConfigureWiz.buildDataFortTask(dfid, 300, new File(dir, "pickup.df").getPath()));
        // TimerTask.cancel returns false when the task was already cancelled, so this proves that
        // adding the new interval cancelled the saved task.
        assertFalse(saved.cancel(), "the new interval left the saved task running");
        // started once more: never stops the saved task
        ((TimerTask) restarted.theConfigDBPickups.get(dfid)).cancel();
        restarted = new CronManager(sys);
        saved = (TimerTask) restarted.theConfigDBPickups.get(dfid);
        // Removing the task must cancel the one scheduled from the table and delete its row.
        restarted.removeConfigDBPickupTask(dfid);
        assertFalse(saved.cancel(), "never left the saved task running");
        // the loads under way end before the next test uses the tree
        do
            Thread.sleep(100);
        // Waits while any thread has a DataFortPickupTask frame on its stack.
        while (Thread.getAllStackTraces().values().stream().anyMatch(st -> Arrays.stream(st)
            .anyMatch(f -> f.getClassName().equals(DataFortPickupTask.class.getName()))));
        assertEquals(0, count("SELECT COUNT(*) FROM tasks WHERE datafortid='" + dfid + "'"));
        ui.theCDBConfigureWiz.setVisible(false);
        // Leaves the main window enabled for the tests that follow.
        ui.setEnabled(true);
    }

    @Test
    void dataFortActionsFromThePopupMenus() throws Exception
    {
        // Runs the body in another thread and fails after 120 s, for example when a dialog is
        // never answered.
        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> {
            Properties a = standIn("zz.df", "type", "2", "name", "ZZ DataFort");
            Properties b = standIn("aa.df", "type", "2", "name", "AA DataFort");
            load("zz.df");
            // ZZ is loaded before AA, so sorting by name puts the two in the table in the opposite
            // order from loading.
            load("aa.df");
            String dfid = b.getProperty("df.id");
            ui.refreshTree();
            ui.theTree.setSelectionPath(new TreePath(ui.dataforts.getPath()));
            // sort the DataFort table by name: the actions must still act on the DataFort of the tree
            ui.theDFModel.mouseReleased(new MouseEvent(ui.dfTable.getTableHeader(), MouseEvent.MOUSE_RELEASED, 0, 0,
                ui.dfTable.getTableHeader().getHeaderRect(1).x + 2, 2, 1, false));
            // Bounds are taken again after each action that may rebuild the tree.
            Rectangle at = ui.theTree.getPathBounds(select(dfid));

            popup(ui.theTree, at, "Properties...");
            assertTrue(ui.theDFPropertiesWizard.isVisible());
            ui.theDFPropertiesWizard.setVisible(false);

            chooserFile = new File(dir, "saved.df");
            popup(ui.theTree, at, "Save DB...");
            // The saved file must match the loaded file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(dir, "aa.df").toPath()), Files.readAllBytes(chooserFile.toPath()));

            popup(ui.theTree, at, "Mark Inactive");
            assertEquals(DataFort.DATAFORT_INACTIVE, sys.getCDBCatalog().getDataFortGivenID(dfid).getStatus());
            at = ui.theTree.getPathBounds(select(dfid));
            popup(ui.theTree, at, "Mark Active");
            assertEquals(DataFort.DATAFORT_ACTIVE, sys.getCDBCatalog().getDataFortGivenID(dfid).getStatus());
            at = ui.theTree.getPathBounds(select(dfid));
            popup(ui.theTree, at, "Refresh");
            // Refresh must select this DataFort's row in the sorted table.
            assertEquals(dfid, ui.theDFModel.getDFID(ui.dfTable.getSelectedRow()));

            // Delete from LKM... on the first cryptainer
            popup(ui.dfcryptTable, ui.dfcryptTable.getCellRect(0, 0, true), "Delete from LKM...");
            // Only the first of AA's three cryptainers is gone; ZZ keeps all three.
            assertEquals(2, sys.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID(b.getProperty("cdb.id"), dfid).length);
            assertEquals(3, sys.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID(a.getProperty("cdb.id"), a.getProperty("df.id")).length);

            at = ui.theTree.getPathBounds(select(dfid));
            popup(ui.theTree, at, "Delete Records...");
            // Deleting the records removes AA only, while ZZ stays in the catalog.
            assertEquals(null, sys.getCDBCatalog().getDataFortGivenID(dfid));
            assertEquals(1, Arrays.stream(sys.getCDBCatalog().getAllDataForts())
                .filter(d -> d.getID().equals(a.getProperty("df.id"))).count());

            popup(ui.theTree, ui.theTree.getPathBounds(new TreePath(ui.dataforts.getPath())), "Refresh List");
            popup(ui.theTree, ui.theTree.getPathBounds(new TreePath(ui.rcards.getPath())), "Refresh Cards List");
            assertFalse(messages.stream().anyMatch(m -> m.toString().startsWith("Error")), messages.toString());
        });
    }

    @Test
    void catalogLookupsOfALoadedDataFort() throws Exception
    {
        Properties df = standIn("lookup.df", "type", "2");
        load("lookup.df");
        String cdbid = df.getProperty("cdb.id"), keys = "SELECT COUNT(*) FROM encryptedcktable WHERE mkid='" + df.getProperty("mk.id") + "'";
        // the config DB of a cluster member names its primary
        sys.getCDBCatalog().insertConfigDBInfo(cdbid, "PRIMARY");
        assertEquals("PRIMARY", sys.getCDBCatalog().getConfigDBBackupGivenID(cdbid).getOriginalConfigDBID());
        // one key to purge (at second 1)
        ResultSet rs = sys.getDBManager().getConnection().createStatement()
            .executeQuery("SELECT MAX(ckid) FROM configdbcktable WHERE configdbid='" + cdbid + "'");
        rs.next();
        // Marks the key with the highest ckid of this config DB for purging; after the delete
        // call, 3 keys less 1 leaves 2.
        sys.getKeyCatalog().insertKeyPurgeInformation(rs.getString(1), "1");
        sys.getKeyCatalog().deleteKeysAfterGivenTime(System.currentTimeMillis(), 910);
        assertEquals(2, count(keys));
    }

    @Test
    void aFailingDatabaseStepLeavesTheCatalogAsItWas() throws Exception
    {
        Properties df = standIn("san.df", "type", "3");
        load("san.df");
        String dfid = df.getProperty("df.id"), inactive = "SELECT COUNT(*) FROM cryptainerpropertiestable WHERE attributeid=205 AND attributevalue='1'";
        int before = count(inactive);
        standIn("san2.df", "update", new File(dir, "san.df").getPath(), "crypts", "2");
        Statement st = sys.getDBManager().getConnection().createStatement();
        // Without this table the database step of the load fails; finally renames it back so later
        // tests have it.
        st.executeUpdate("RENAME TABLE translatedcryptainerstable TO away");
        try {
            assertThrows(BrilevelException.class, () -> load("san2.df"));
        }
        finally {
            st.executeUpdate("RENAME TABLE away TO translatedcryptainerstable");
        }
        // An unchanged count means the failed load left no rows behind.
        assertEquals(before, count(inactive));
        st.executeUpdate("RENAME TABLE encryptedcktable TO away");
        try {
            assertThrows(BrilevelException.class, () -> sys.getKeyCatalog().deleteAllDataFortInfoFromLTKM(dfid));
        }
        finally {
            st.executeUpdate("RENAME TABLE away TO encryptedcktable");
        }
        // After the failed delete, the DataFort is still in the catalog.
        assertEquals(dfid, sys.getCDBCatalog().getDataFortGivenID(dfid).getID());
    }

    @Test
    void readerRefusesFilesThatAreNoConfigDB() throws Exception
    {
        ConfigDBCruncher cruncher = sys.getCDBCruncher();
        File text = new File(dir, "text.df");
        Files.writeString(text.toPath(), "no config db\n");
        File gzText = new File(dir, "gztext.df");
        try (GZIPOutputStream os = new GZIPOutputStream(new FileOutputStream(gzText))) {
            os.write("no config db\n".getBytes());
        }
        // Both plain text and gzipped text must fail at uudecode.
        for (File f : new File[] { text, gzText })
            assertThrows(ConfigDBReader.UUDecodeException.class, () -> cruncher.loadConfigDB(f.getPath(), "tmp", null));

        // A config DB of type 13 must be refused as an unknown type.
        standIn("type13.df", "type", "13");
        ConfigDBReader.UnknownTypeException e = assertThrows(ConfigDBReader.UnknownTypeException.class,
            () -> cruncher.loadConfigDB(new File(dir, "type13.df").getPath(), "tmp", null));
        assertTrue(e.getMessage().startsWith(com.brilevel.error.BrilevelException.UNKNOWN_DB_ERROR));

        standIn("cut.df", "type", "2");
        standIn("cut.xdf", "type", "2");
        for (String name : new String[] { "cut.df", "cut.xdf" }) {
            File f = new File(dir, name);
            byte[] all = Files.readAllBytes(f.toPath());
            // Keeps the first half of each file: the cut .df must fail while loading and the cut
            // .xdf at uudecode.
            Files.write(f.toPath(), Arrays.copyOf(all, all.length / 2));
        }
        assertThrows(ConfigDBReader.LoadException.class, () -> cruncher.loadConfigDB(new File(dir, "cut.df").getPath(), "tmp", null));
        assertThrows(ConfigDBReader.UUDecodeException.class, () -> cruncher.loadConfigDB(new File(dir, "cut.xdf").getPath(), "tmp", null));
    }
}
