/*
 * Exercises the database export and import routes of one shared LTKMSystem, from the wizards' file
 * writes and reads to the command-line mains. Before each test, the database is zeroized and then
 * refilled through command-processor commands plus direct KeyCatalog inserts. Round trips are
 * proven by taking a sorted snapshot of every non-session table with rows(), zeroizing and
 * importing, and comparing snapshots; rows' shift argument lines up the ids an import renumbers.
 * Passphrases reach the wizards by reflection on their thePBEUtil field, and run() starts a main
 * class in a child JVM pointed at the same database.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.crypto.PBEUtil;
import com.brilevel.db.DatabaseImplementationDetails;
import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.xml.LTKMExportDOM;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConfigDBCommand;

/**
 * Export, Zeroize, Import, Secure Key Export and the command-line export and import,
 * driven through the wizards' and ImportManager's own methods.
 */
class ExportImportTest
{
    /**
     * Built once in start and shared by every test, so only fill's reset keeps one test's rows
     * from reaching the next.
     */
    static LTKMSystem sys;
    /**
     * Holds XML markup characters, both quote kinds and non-ASCII letters, so the round trips
     * check that the export file escapes and encodes them.
     */
    static final String NAME = "Tom & Jerry <\"Zürich\"> 'Åsa' ünïcødé";
    /**
     * 64 hex digits, a 32-byte key; later compared with KeyCatalog.stringify output and with the
     * second line of keytable.txt.
     */
    static final String KEY1 = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90";
    /**
     * Replayed in order by fill, and each must return 0; they give DF1 and DF2, keys CK1 under MK1
     * (carrying KEY1) and CK2 under MK2, and CK1's cryptainer properties.
     */
    static final String[] COMMANDS = {
        "info datafort add DFNAME DF1 Fort_One",
        "info datafort add HOSTNAME DF1 fort1.example",
        "info datafort add DESCRIPTION DF1 first",
        "info datafort add TYPE DF1 5",
        "info datafort add CONFIGDBID DF1 CDB1",
        "info datafort add DFNAME DF2 Fort_Two",
        "info datafort add TYPE DF2 11",
        "info datafort add CONFIGDBID DF2 CDB2",
        "key add CK1 MK1 2 0 1000 M1 " + KEY1 + " 0a0b 0c0d",
        "key add CK2 MK2 3 4 2000  b1b2b3b4 null 0e0f",
        "info crykey add CONFIGDBID CK1 CDB1",
        "info crykey add CONFIGDBID CK2 CDB2",
        "info crykey add CRYPTAINERID CK1 CRY1",
        "info crykey add CRYPTAINERID CK2 CRY2",
        "info crykey add CRY_TYPE CK1 2",
        "info crykey add HOST_PORT_WWN CK1 1122334455667788",
        "info crykey add PORT_WWN CK1 99AABBCCDDEEFF00",
        "info crykey add LUN CK1 7",
        "info crykey add SAN_DISK_END_LBA CK1 4096",
    };

    @BeforeAll
    static void start()
    {
        // Runs before the system is built so the tables exist when LTKMSystem opens the database.
        LTKMDatabaseInitializer.main(new String[0]);
        sys = new LTKMSystem(null, true);
    }

    /** Two DataForts with keys and cryptainers, recovery cards, an archive, a NULL and a name with markup */
    @BeforeEach
    void fill() throws Exception
    {
        // Zeroizes first, so fill works the same whatever the previous test left behind.
        sys.getImportManager().resetDB();
        // The command doubles as the assertion message, so a failure names the command that
        // returned non-zero.
        for (String c : COMMANDS)
            assertEquals(0, sys.getCmdProcessor().execCommand(c, null), c);
        KeyCatalog kc = sys.getKeyCatalog();
        kc.insertMasterKeyInfo("MK1");
        kc.insertCryptainerKeyInfo("CK1");
        kc.insertConfigDBMKInfo("CDB1", "MK1", 1);
        kc.insertConfigDBMKInfo("CDB2", "MK2", 1);
        kc.insertSecretInfo(1, "MK1", 2);
        kc.insertShareCombinationInfo(1, 1);
        kc.insertSecretShareInfo("RC1", 1, 0, "5EC2E7");
        // The null last argument is what rows() shows as "|NULL" in the card row that the
        // round-trip test looks for.
        kc.insertRecoveryCardInfo(new RecoveryCard("RC1", NAME, "card user", null));
        // The description already holds a literal entity, so an export that escaped it once and an
        // import that decoded it twice would change the row.
        kc.insertKeyArchiveInfo(new KeyArchive(1, "MK1", "DF1", "Archive &amp; one", 5));
        // A backslash and a CRLF inside one value test that line breaks and escapes survive the
        // XML file.
        kc.insertCryptainerInfo(new Cryptainer("CRY2", NAME, "share", "server", "vshare", "vserver", null, "a\\b\r\nc", 0, 1));
    }

    static DatabaseManager dbm()
    {
        return sys.getDBManager();
    }

    /** Every row of the tables an import writes; the ids an import offsets are shown plus shift */
    static List<String> rows(long shift) throws Exception
    {
        List<String> all = new ArrayList<>();
        for (String t : LTKMDatabaseInitializer.brilevelLTKMTableNames) {
            // session_ tables are left out of every snapshot.
            if (t.startsWith("session_"))
                continue;
            Statement st = dbm().executeQuery("SELECT * FROM " + t);
            ResultSet rs = st.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder(t);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String c = md.getColumnName(i), v = rs.getString(i);
                    // combinationid counts as an id only outside tables whose name contains _2_0,
                    // matching what exportDOMOffsetsIdsAndGivesStatementsOfItsOwnTables expects of
                    // the DOM.
                    boolean id = c.equals("kid") || c.equals("kaid") || c.equals("secretid")
                            || (c.equals("combinationid") && !t.contains("_2_0"));
                    // An id column's value is parsed as a long and raised by shift: kid "1" with
                    // shift 1 shows "2"; a non-numeric id would throw NumberFormatException.
                    sb.append('|').append(v == null ? "NULL" : id ? Long.toString(Long.parseLong(v) + shift) : v);
                }
                all.add(sb.toString());
            }
            // Each statement is closed before the next table is queried.
            st.close();
        }
        // Sorting makes the comparison blind to table order and row order, which an import need
        // not keep.
        Collections.sort(all);
        return all;
    }

    static void importFile(String file, String pass) throws Exception
    {
        ImportDBWizard w = sys.getUI().theImportDBWizard;
        // Must come before readDBDumpFile, which runs with whatever PBEUtil the wizard holds.
        setPBEUtil(w, pass);
        w.readDBDumpFile(file);
    }

    /** the PBEUtil that the wizard's button makes from the typed passphrase */
    static void setPBEUtil(Object wizard, String pass) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass would throw NoSuchFieldException.
        Field f = wizard.getClass().getDeclaredField("thePBEUtil");
        // The field is not public, so access is forced before set.
        f.setAccessible(true);
        f.set(wizard, new PBEUtil(pass));
    }

    @Test
    void exportZeroizeImportGivesTheSameRows(@TempDir Path dir) throws Exception
    {
        // two stand-in DataForts loaded as ConfigDBLoaderWizard loads them
        for (String type : new String[] {"2", "5"}) {
            Properties o = new Properties();
            o.setProperty("type", type);
            o.setProperty("name", NAME);
            File df = dir.resolve("type" + type + ".df").toFile();
            ConfigDBCommand.write(df, o);
            ConfigDBCruncher cruncher = sys.getCDBCruncher();
            // The lock is held over load, store and process so no other user of the shared
            // cruncher can interleave between the three steps, which run in that order.
            synchronized (cruncher) {
                cruncher.loadConfigDB(df.getPath(), "tmp", sys.getAuditor());
                cruncher.storeConfigDB();
                cruncher.processConfigDB();
            }
        }
        // Shift 1 here against shift 0 after the import means the test expects the import to raise
        // each id by one.
        List<String> before = rows(1);
        // Four DataForts: DF1 and DF2 from the commands plus the two just loaded.
        assertEquals(4, sys.getCDBCatalog().getAllDataForts().length);
        assertTrue(before.contains("rcardstable|RC1|" + NAME + "|card user|NULL"));
        String file = dir.resolve("LKM_Export.lkm").toString();
        sys.getUI().theExportDBWizard.writeDBExpFile(file, "passphrase1");
        // The export must remove its temporary clear file once the encrypted one is written.
        assertTrue(!new File(ImportManager.DB_TEMPFILE_NAME).exists());

        sys.getImportManager().resetDB();
        importFile(file, "passphrase1");
        // Equality here covers every column of every non-session table, including NAME and the
        // NULL comment.
        assertEquals(before, rows(0));
        assertFalse(new File(ImportManager.DB_TEMPFILE_NAME).exists());
    }

    @Test
    void zeroizeEmptiesTheDatabaseAndTheTree() throws Exception
    {
        // The tree is rebuilt from the database only on refreshTree, so both counts are taken
        // after a refresh.
        sys.getUI().refreshTree();
        // Two children, matching DF1 and DF2 from the commands.
        assertEquals(2, sys.getUI().dataforts.getChildCount());
        sys.getImportManager().resetDB();
        sys.getUI().refreshTree();
        assertEquals(Collections.emptyList(), rows(0));
        assertEquals(0, sys.getUI().dataforts.getChildCount());
    }

    @Test
    void secureKeyExportImportsIntoZeroizedDatabaseWithKeysWrapped(@TempDir Path dir) throws Exception
    {
        SecureCryptainerKeyExportWizard w = sys.getUI().theSecureCryptKeyGenWiz;
        // Only CDB1's keys, so the file names DF1 and no DF2 rows.
        w.setTargetCryptainerKeys(sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID("CDB1"), "Fort_One-allkeys.lkm", "CDB1", "DF1");
        setPBEUtil(w, "passphrase2");
        String file = dir.resolve("Fort_One-allkeys.lkm").toString();
        w.writeDBExpFile(file);

        sys.getImportManager().resetDB();
        importFile(file, "passphrase2");
        // The imported key must equal KEY1 as written, showing the wrapped export unwraps to the
        // same bytes.
        assertEquals(KEY1, KeyCatalog.stringify(sys.getKeyCatalog().getBrilevelKeyGivenBothIDs("CK1", "MK1").getKey()));
        assertEquals(1, sys.getKeyCatalog().getCryptIDsGivenCKID("CK1").length);
        // After a secure key import into an empty database the key is bound to no DataFort.
        assertEquals(DataFort.DFID_NULL_VALUE, sys.getKeyCatalog().getString(
                "SELECT dfid FROM configdbcktable WHERE ckid='CK1'", "dfid"));
    }

    @Test
    void secureKeyExportOfISCSIKeyKeepsItsStatusAndTypeAndLeavesNoClearFile(@TempDir Path dir) throws Exception
    {
        // Status 3 and type 8 are the values checked after the import.
        sys.getKeyCatalog().insertISCSICryptainerInfo(new ISCSICryptainer("CRY2", "iqn.target", "1", "iscsi", 3, 8, 0, 0));
        SecureCryptainerKeyExportWizard w = sys.getUI().theSecureCryptKeyGenWiz;
        w.setTargetCryptainerKeys(sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID("CDB2"), "Fort_Two-allkeys.lkm", "CDB2", "DF2");
        setPBEUtil(w, "passphrase2");
        // Writing into a directory that does not exist must throw IOException and still remove the
        // temporary file, as the next line checks.
        assertThrows(IOException.class, () -> w.writeDBExpFile(dir.resolve("none/x.lkm").toString()));
        assertFalse(new File(ImportManager.DB_TEMPFILE_NAME).exists());

        String file = dir.resolve("Fort_Two-allkeys.lkm").toString();
        w.writeDBExpFile(file);
        sys.getImportManager().resetDB();
        importFile(file, "passphrase2");
        ISCSICryptainer c = sys.getKeyCatalog().getISCSICryptainerInfoGivenCryptID("CRY2");
        assertEquals(3, c.getStatus());
        assertEquals(8, c.getType());
    }

    /** an export of an older LKM (version 1): the config DB backups' DataForts go to the keys, card IDs are cut */
    @Test
    void version1FileImports(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("v1.xml");
        // A version 1 file where the DataFort id sits in the backup row and the configdbcktable
        // row has none; the apostrophe in the id tests SQL quoting on import.
        Files.writeString(file, "<sqldump><database name=\"brilevel\" version=\"1\"><table name=\"configdbbackuptable\"><row>"
                + "<field name=\"configdbid\">CDB9</field><field name=\"dfid\">O'Neil</field><field name=\"time\">5</field>"
                + "<field name=\"copylocation\">c</field><field name=\"vaultkey\">k</field><field name=\"vaultr1r2\">r</field>"
                + "<field name=\"signingkey\">s</field></row></table><table name=\"configdbcktable\"><row>"
                + "<field name=\"configdbid\">CDB9</field><field name=\"ckid\">CK9</field><field name=\"version\">1</field>"
                + "<field name=\"status\">0</field></row></table><table name=\"rcardstable\"><row><field name=\"rcid\">RC9</field>"
                + "<field name=\"label\">l</field><field name=\"username\">u</field><field name=\"comment\">c</field></row></table>"
                + "</database></sqldump>");
        // Reads the plain XML directly, with no passphrase or decryption.
        sys.getImportManager().loadTableContents(file.toString());
        List<String> r = rows(0);
        // The key row now carries the backup row's DataFort id, taken through configdbid CDB9.
        assertTrue(r.contains("configdbcktable|CDB9|O'Neil|CK9|1|0"), r.toString());
        assertTrue(r.contains("rcardstable|RC9|l|u|c"), r.toString());
    }

    /** a file with some of the tables: the ids are offset in those tables alone, the others give no statements */
    @Test
    void exportDOMOffsetsIdsAndGivesStatementsOfItsOwnTables(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("part.xml");
        // The configname field is empty, and sharecombination_2_0table holds both a combinationid
        // and a secretid.
        Files.writeString(file, "<sqldump><database name=\"brilevel\">"
                + "<table name=\"sharecombinationtable\"><row><field name=\"combinationid\">1</field></row></table>"
                + "<table name=\"keytable\"><row><field name=\"kid\">2</field></row></table>"
                + "<table name=\"keyarchivetable\"><row><field name=\"kaid\">3</field></row></table>"
                + "<table name=\"configurationtable\"><row><field name=\"configname\"></field><field name=\"configvalue\">v</field></row></table>"
                + "<table name=\"sharecombination_2_0table\"><row><field name=\"combinationid\">4</field><field name=\"secretid\">5</field></row></table>"
                + "</database></sqldump>");
        LTKMExportDOM dom = new LTKMExportDOM(file.toString());
        // Adding 10 gives 1 to 11 in sharecombinationtable, kid 2 to 12 and kaid 3 to 13;
        // sharecombination_2_0table stays 4 and 5 although addValueToSecretID was called.
        dom.addValueToCombinationID(10);
        dom.addValueToKeyID(10);
        dom.addValueToKeyArchiveID(10);
        dom.addValueToSecretID(10);
        // The order is the DOM's own table order, not the file's: keyarchivetable comes before
        // keytable here although it comes after it in the file.
        assertEquals(List.of("INSERT INTO sharecombinationtable VALUES('11')", "INSERT INTO keyarchivetable VALUES('13')",
                "INSERT INTO keytable VALUES('12')", "INSERT INTO sharecombination_2_0table VALUES('4','5')",
                "INSERT INTO configurationtable VALUES('','v')"), List.of(dom.getAllSQLStatements()));
    }

    @Test
    void wrongOrShortPassphrasesAreRefused(@TempDir Path dir) throws Exception
    {
        ExportDBWizard w = sys.getUI().theExportDBWizard;
        // checkPasswords returns a non-null message for a passphrase that is too short or for two
        // that differ, and null when they match.
        assertNotNull(w.checkPasswords("short", "short"));
        assertNotNull(w.checkPasswords("passphrase1", "passphrase2"));
        assertNull(w.checkPasswords("passphrase1", "passphrase1"));

        String file = dir.resolve("x.lkm").toString();
        w.writeDBExpFile(file, "passphrase1");
        sys.getImportManager().resetDB();
        // The wrong passphrase must throw and leave the zeroized database empty.
        assertThrows(Exception.class, () -> importFile(file, "passphrase9"));
        assertEquals(Collections.emptyList(), rows(0));
    }

    @Test
    void applianceFileLinesReplayThroughLKMCommandProcessor(@TempDir Path dir) throws Exception
    {
        // Compared only on the tables that the appliance lines rebuild.
        List<String> before = applianceRows();
        sys.getUI().theExportDBWizard.writeLKMApplianceFile(sys.getKeyCatalog(), dbm(), dir.toString());
        List<String> lines = Files.readAllLines(dir.resolve(ExportDBWizard.LKM_APPLIANCE_FILENAME));

        sys.getImportManager().resetDB();
        for (String line : lines)
            assertEquals(0, sys.getCmdProcessor().execCommand(line, null), line);
        assertEquals(before, applianceRows());

        // a full disk is reported
        Path full = Files.createDirectory(dir.resolve("full"));
        // Writes to /dev/full fail for lack of space, so the write through this link must throw
        // IOException; this part needs a system that has /dev/full.
        Files.createSymbolicLink(full.resolve(ExportDBWizard.LKM_APPLIANCE_FILENAME), Path.of("/dev/full"));
        assertThrows(IOException.class, () -> sys.getUI().theExportDBWizard.writeLKMApplianceFile(sys.getKeyCatalog(), dbm(), full.toString()));
    }

    /** the rows that LKM commands carry (config DB backup times are those of the replay) */
    static List<String> applianceRows() throws Exception
    {
        // Keeps only the listed tables, and cryptainerpropertiestable rows only for CRY1, since
        // CRY2 comes from a direct insert and not from a command.
        return rows(0).stream().filter(r -> r.matches("(dataforttable|keytable|encryptedcktable|configdbcktable|configdbtable"
                + "|cryptainercktable|cryptainerpropertiestable\\|CRY1)\\|.*")).collect(Collectors.toList());
    }

    @Test
    void commandLineExportAndImport(@TempDir Path dir) throws Exception
    {
        List<String> before = rows(1);
        // Runs LTKMSystem's main with kExportDB set; it must print "Exported <table>" for each
        // table and write its text files into dir, the child's working directory.
        String out = run(dir, "-DkExportDB=true", "com.brilevel.ltkm.LTKMSystem");
        for (String t : new String[] {"cryptainercktable", "cryptainerpropertiestable", "keytable"})
            assertTrue(out.contains("Exported " + t), out);
        List<String> keys = Files.readAllLines(dir.resolve("keytable.txt"));
        // Tab-separated header of keytable.txt, then CK1's key row: kid 1, version 2, flags 0,
        // KEY1, 0a0b, 0c0d, timestamp 1000, M1.
        assertEquals("kid\talgversion\tflags\tdcrkey\tsignature\tr1r2\ttimestamp\tmeta", keys.get(0));
        assertEquals("1\t2\t0\t" + KEY1 + "\t0a0b\t0c0d\t1000\tM1", keys.get(1));

        String file = dir.resolve("cmd.lkm").toString();
        sys.getUI().theExportDBWizard.writeDBExpFile(file, "passphrase3");
        sys.getImportManager().resetDB();
        out = run(dir, "-Dx=y", "com.brilevel.ltkm.ImportDBWizard", file, "passphrase3");
        // The child's output must report success, and the database it filled must match the
        // snapshot taken before export.
        assertTrue(out.contains("successful."), out);
        assertEquals(before, rows(0));
    }

    /** runs a program's main in its own JVM in dir, with this database */
    static String run(Path dir, String... args) throws Exception
    {
        DatabaseImplementationDetails d = new DatabaseImplementationDetails();
        // The same java binary and class path as this JVM, with the database settings passed as
        // system properties, so the child opens the test's database.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Ddriver=" + d.getDriver(), "-Durl=" + d.getDBUrl(), "-Duser=" + d.getDBUser(),
                "-Dpassword=" + d.getDBPassword(), "-Diniturl=" + d.getInitUrl(), "-Dinituser=" + d.getInitUser(),
                "-Dinitpassword=" + d.getInitPassword()));
        cmd.addAll(List.of(args));
        // The working directory is dir so relative output files land there, and stderr is merged
        // so both streams come back in one string.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot block on a full pipe; the
        // bytes are decoded with the default charset.
        String out = new String(p.getInputStream().readAllBytes());
        // The exit code is not returned, so callers judge the run by its output only.
        p.waitFor();
        return out;
    }
}
