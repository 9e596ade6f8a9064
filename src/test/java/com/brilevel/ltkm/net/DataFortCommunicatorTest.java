/*
 * Runs the LTKM service in-process on a freshly initialized database and drives its network
 * listeners over loopback with two NetCommand clients: one plain, and one using SSL with the AKEP2
 * secret. startService writes the base port and the SSL settings before building LTKMService. All
 * tests share that one service, the DatabaseManager and the temp folder. Each test sends a ping,
 * key query, backup, export, config DB upload or text command, then checks the reply and the rows
 * it left, read back through query. Where the database changes after the reply, or with no reply
 * awaited, the test polls a count with a bounded number of sleeps.
 */
package com.brilevel.ltkm.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.LTKMDatabaseInitializer;
import com.brilevel.ltkm.LTKMService;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConfigDBCommand;
import standin.NetCommand;

/** The service's network jobs on loopback, with the DataFort stand-in's net commands as the peer. */
public class DataFortCommunicatorTest
{
    /**
     * Base port handed to the service. The tests reach BASE to BASE+2 as plain ports and BASE+10
     * and BASE+11 over SSL, so 24300-24302 and 24310-24311 must be free on loopback.
     */
    static final int BASE = 24300;
    /**
     * Master key ID for the tests that add keys by command or backup without an upload.
     * keyQueriesV1AndV2ReturnTheStoredKey also uses it as a key ID that has no stored pair.
     */
    static final String MK = "02000000AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    static LTKMService service;
    static DatabaseManager dbm;
    /**
     * Plain client with an empty AKEP2 secret. Every send names its target port, so one instance
     * serves all the plain ports.
     */
    static NetCommand plain = new NetCommand("127.0.0.1", BASE, false, "");
    /**
     * SSL client whose secret must equal NET_AKEP2_SECRET stored in startService;
     * wrongAkep2SecretFailsTheHandshake shows the handshake fails otherwise.
     */
    static NetCommand ssl = new NetCommand("127.0.0.1", BASE, true, "s3cret");

    /**
     * Static, so one folder serves every test in the class. upload puts the type into each file
     * name so uploads of different types don't overwrite each other.
     */
    @TempDir
    static File tmp;

    @BeforeAll
    static void startService()
    {
        // Creates the database before anything reads or writes configuration.
        LTKMDatabaseInitializer.main(new String[0]);
        dbm = new DatabaseManager();
        ConfigurationCatalog cat = new ConfigurationCatalog(dbm, null);
        // Port and SSL settings are stored before LTKMService is constructed, so the listeners it
        // starts use BASE, SSL and the secret "s3cret" that the ssl client holds.
        cat.setBasePort(BASE);
        cat.set(ConfigurationCatalog.Key.NET_USE_SSL, "1");
        cat.set(ConfigurationCatalog.Key.NET_AKEP2_SECRET, "s3cret");
        service = new LTKMService();
    }

    @AfterAll
    static void stopService()
    {
        service.getCommunicator().stop();
        service.getCommunicator().stop();
    }

    static String query(String sql) throws Exception
    {
        // Returns column 1 of the first row as text, or null when there is no row. COUNT(*)
        // queries always yield one row, so the polling loops compare strings such as "0". Closing
        // the Statement also closes its ResultSet under JDBC.
        Statement st = dbm.getConnection().createStatement();
        ResultSet rs = st.executeQuery(sql);
        String v = rs.next() ? rs.getString(1) : null;
        st.close();
        return v;
    }

    static String cmd(String line) throws Exception
    {
        // Sends one LKM text command in US-ASCII to the plain command port BASE+2 and returns the
        // reply text, which is "OK" or "ERROR" in these tests.
        return plain.send(BASE + 2, line.getBytes(StandardCharsets.US_ASCII), true);
    }

    /** writes a config DB with the stand-in, uploads it over SSL and waits until the service has loaded it */
    static Properties upload(String type) throws Exception
    {
        // crypts=2 makes the written DB hold two cryptainers. The returned Properties name the
        // generated IDs and keys (df.id, ck.1.id, ck.1.key, crypt.1.id, ...) that the tests look
        // up afterwards.
        Properties opt = new Properties();
        opt.setProperty("type", type);
        opt.setProperty("crypts", "2");
        opt.setProperty("cards", new File(tmp, "cards" + type).getPath());
        File df = new File(tmp, "df" + type + ".df");
        Properties db = ConfigDBCommand.write(df, opt);
        // Counts finished type-2 sessions. The count is taken before sending, so the wait below
        // ends on this upload's session and not on one left by an earlier test.
        String done = "SELECT COUNT(*) FROM session_logtable WHERE type=2 AND state='finished'";
        String before = query(done);
        // The DB file goes to the SSL upload port BASE+11.
        ssl.send(BASE + 11, Files.readAllBytes(df.toPath()), false);
        // Waits at most 100 x 200 ms = 20 s. On timeout it returns anyway, and the caller's
        // database assertions then fail.
        for (int i = 0; i < 100 && query(done).equals(before); i++)
            Thread.sleep(200);
        return db;
    }

    @Test
    void pingAnswersOnEveryPlainAndSslPort() throws Exception
    {
        for (int port : new int[] { BASE, BASE + 1, BASE + 2 })
            assertTrue(DataFortQueryProcessor.isAcknowledged(plain.send(port, DataFortQueryProcessor.PING.getBytes(), true)));
        for (int port : new int[] { BASE + 10, BASE + 11 })
            assertTrue(DataFortQueryProcessor.isAcknowledged(ssl.send(port, DataFortQueryProcessor.PING.getBytes(), true)));
    }

    @Test
    void wrongAkep2SecretFailsTheHandshake()
    {
        // Differs from ssl only in the AKEP2 secret, so the exception comes from that exchange.
        NetCommand wrong = new NetCommand("127.0.0.1", BASE, true, "wrong");
        assertThrows(AKEP2.HandshakeException.class, () -> wrong.send(BASE + 10, DataFortQueryProcessor.PING.getBytes(), true));
    }

    @Test
    void configDBUploadIsSpooledCrunchedAndLoaded() throws Exception
    {
        Properties db = upload("2");
        String dfid = db.getProperty("df.id");
        assertEquals(dfid, query("SELECT dfid FROM dataforttable WHERE dfid='" + dfid + "'"));
        // The uploaded key for ck.1 must be in keytable, reached through encryptedcktable. Case is
        // ignored on both sides.
        assertEquals(db.getProperty("ck.1.key").toLowerCase(),
            query("SELECT k.dcrkey FROM keytable k, encryptedcktable e WHERE k.kid=e.kid AND e.ckid='" + db.getProperty("ck.1.id") + "'").toLowerCase());
        // The uploaded DB is kept as configdbstore/<dfid>db.df, relative to the working directory.
        assertTrue(new File("configdbstore/" + dfid + "db.df").isFile());
        // Expects exactly two result=0 rows in the log groups of the type-2 session whose note
        // names this DataFort.
        assertEquals("2", query("SELECT COUNT(*) FROM session_logtable WHERE result=0 AND group_name IN "
            + "(SELECT group_name FROM session_logtable WHERE type=2 AND note LIKE '%" + db.getProperty("df.name") + "%')"));
    }

    @Test
    void keyQueriesV1AndV2ReturnTheStoredKey() throws Exception
    {
        Properties db = upload("3");
        String mkid = db.getProperty("mk.id"), ckid = db.getProperty("ck.1.id"), key = db.getProperty("ck.1.key");
        String v1 = plain.query(NetCommand.queryV1(mkid, ckid));
        // V1 over the plain port accepts the key in either lower or original case.
        assertTrue(v1.contains("<Key>" + key.toLowerCase() + "</Key>") || v1.contains("<Key>" + key + "</Key>"), v1);
        String v2 = ssl.query(NetCommand.queryV2(new String[] { mkid }, new String[] { "-lun", "0" }));
        // V2 over SSL filtered by LUN 0 must list ck.1 but not ck.2, so the written DB gives only
        // ck.1 LUN 0.
        assertTrue(v2.contains(ckid) && !v2.contains(db.getProperty("ck.2.id")) && v2.contains("<Lun>0</Lun>"), v2);
        // An unknown key pair gets an empty version-2 LKMResponse.
        assertTrue(plain.query(NetCommand.queryV1(mkid, MK)).endsWith("<Brilevel><LKMResponse version=\"2\"/></Brilevel>"));
    }

    @Test
    void keyBackupInsertsTheRowsAndAnswersOk() throws Exception
    {
        String ckid = "0100010011111111111111111111111111111111";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><DBBackup version=\"2.0\">"
            + "<DataFort><DFID>BK01</DFID><DFName>backup</DFName><Type>3</Type></DataFort>"
            + "<KeyInfo><CryptainerKeyID>" + ckid + "</CryptainerKeyID><MasterKeyID>" + MK + "</MasterKeyID>"
            + "<AlgVersion>1</AlgVersion><Flags>2</Flags><Timestamp>1000</Timestamp><Meta>m</Meta><Key>0a0b</Key>"
            + "<CryptainerID>C1</CryptainerID><CryType>10001</CryType><Lun>7</Lun></KeyInfo></DBBackup></Brilevel>";
        assertTrue(plain.query(xml).contains(">OK</DBBackup_Response>"));
        String lun = "SELECT COUNT(*) FROM cryptainerpropertiestable WHERE cryptainerid='C1' AND attributeid=202 AND attributevalue='7'";
        // The OK reply can arrive before the LUN row (attribute 202) is written, so this polls up
        // to 50 x 100 ms = 5 s.
        for (int i = 0; i < 50 && query(lun).equals("0"); i++)
            Thread.sleep(100);
        assertEquals("1", query(lun));
        assertEquals("3", query("SELECT type FROM dataforttable WHERE dfid='BK01'"));
        assertEquals("0a0b", query("SELECT k.dcrkey FROM keytable k, encryptedcktable e WHERE k.kid=e.kid AND e.ckid='" + ckid + "'"));
        // A non-numeric AlgVersion makes the whole backup answer ERROR.
        assertTrue(plain.query(xml.replace("<AlgVersion>1", "<AlgVersion>x")).contains(">ERROR</DBBackup_Response>"));
    }

    @Test
    void configDBExportIsStoredAndAnswered() throws Exception
    {
        assertTrue(ssl.query(NetCommand.export("abc123", "blob text")).contains(">OK</DBBackup_Response>"));
        // The exported text is stored unchanged as configdbstore/<id>.xdf.
        assertEquals("blob text", new String(Files.readAllBytes(new File("configdbstore/abc123.xdf").toPath())));
        // An ID containing a slash is refused, here over the plain port, so export is taken on
        // both kinds of port.
        assertTrue(plain.query(NetCommand.export("a/b", "x")).contains(">ERROR</DBBackup_Response>"));
    }

    @Test
    void lkmCommandsChangeTheDatabase() throws Exception
    {
        assertEquals("OK", cmd("info datafort add TYPE CMD01 3"));
        assertEquals("OK", cmd("info datafort add DFNAME CMD01 name1"));
        assertEquals("OK", cmd("key add 0100010022222222222222222222222222222222 " + MK + " 1 2 1000 meta 0c0d 00 00"));
        assertEquals("OK", cmd("info crykey add CRYPTAINERID 0100010022222222222222222222222222222222 C2"));
        assertEquals("OK", cmd("info crykey add HOST_PORT_WWN 0100010022222222222222222222222222222222 0123456"));
        // LUN for a key ID that was never added is refused.
        assertEquals("ERROR", cmd("info crykey add LUN 0100010033333333333333333333333333333333 1"));
        assertEquals("ERROR", cmd("no such command"));
        assertEquals("3", query("SELECT type FROM dataforttable WHERE dfid='CMD01'"));
        assertEquals("name1", query("SELECT dfname FROM dataforttable WHERE dfid='CMD01'"));
        assertEquals("C2", query("SELECT cryptainerid FROM cryptainertable WHERE cryptainerid='C2'"));
        // Worked example: HOST_PORT_WWN "0123456" is stored under attribute 200 as "56:34:12:0".
        // The digit pairs are taken from the right (56, 34, 12), the leftover "0" comes last, and
        // all are joined with colons.
        assertEquals("56:34:12:0", query("SELECT attributevalue FROM cryptainerpropertiestable WHERE cryptainerid='C2' AND attributeid=200"));
    }

    @Test
    void commandArrivingInTwoPartsRunsWhole() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", BASE + 2)) {
            // Together with the 100 ms pause, no-delay sends the command as two separate TCP
            // segments, so the server must join them before running the command.
            s.setTcpNoDelay(true);
            s.getOutputStream().write("info datafort add DFNAME CMD02 ".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(100);
            s.getOutputStream().write("name2".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes reads to end of stream, so this passes only once the server closes the
            // connection after its reply.
            assertEquals("OK", new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        }
        assertEquals("name2", query("SELECT dfname FROM dataforttable WHERE dfid='CMD02'"));
    }

    @Test
    void keyAddForAHeldPairReplacesTheKey() throws Exception
    {
        String ckid = "0100010044444444444444444444444444444444";
        assertEquals("OK", cmd("key add " + ckid + " " + MK + " 1 2 1000 meta 0a01 00 00"));
        String rows = query("SELECT COUNT(*) FROM keytable");
        // Same key ID and master key a second time: the key must become 0b02 while the keytable
        // row count stays the same.
        assertEquals("OK", cmd("key add " + ckid + " " + MK + " 1 2 2000 meta 0b02 00 00"));
        assertTrue(plain.query(NetCommand.queryV1(MK, ckid)).toLowerCase().contains("<key>0b02</key>"));
        assertEquals(rows, query("SELECT COUNT(*) FROM keytable"));
    }

    @Test
    void expiredPoolKeysAreCleanedUp() throws Exception
    {
        Properties db = upload("9");
        String past = db.getProperty("crypt.1.id"), future = db.getProperty("crypt.2.id");
        long now = System.currentTimeMillis() / 1000;
        // Attribute 406 holds a time in epoch seconds. crypt.1 gets one hour ago and crypt.2 one
        // hour ahead, so only crypt.1 counts as expired. The result below shows ck.1 belongs to
        // crypt.1.
        dbm.getConnection().createStatement().executeUpdate("UPDATE cryptainerpropertiestable SET attributevalue=CASE cryptainerid WHEN '"
            + past + "' THEN " + (now - 3600) + " ELSE " + (now + 3600) + " END WHERE attributeid=406 AND cryptainerid IN ('" + past + "','" + future + "')");
        // Runs the cleanup task once on this thread, so its deletions are done when run returns.
        service.getKeyCatalog().new ExpiredKeysCleanupTask(service.getKeyCatalog()).run();
        assertEquals("0", query("SELECT COUNT(*) FROM encryptedcktable WHERE ckid='" + db.getProperty("ck.1.id") + "'"));
        assertEquals("1", query("SELECT COUNT(*) FROM encryptedcktable WHERE ckid='" + db.getProperty("ck.2.id") + "'"));
    }

    @Test
    void malformedQueryGetsOneEmptyAnswer() throws Exception
    {
        String got = plain.query("<Brilevel><nonsense></Brilevel>");
        // The reply may contain only one <Brilevel> element, with an empty LKMResponse.
        assertEquals(got.indexOf("<Brilevel>"), got.lastIndexOf("<Brilevel>"));
        assertTrue(got.endsWith("<LKMResponse version=\"2\"/></Brilevel>"));
    }
}
