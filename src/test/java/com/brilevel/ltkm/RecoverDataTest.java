/*
 * Drives the recovery windows of an LTKMSystem UI through key-file generation and data recovery,
 * against config DBs and encrypted data files written by ConfigDBCommand and DataFiles. The setup
 * loads two config DBs, df1 and df2, into the catalog, writes df1's data files, builds a master
 * key archive, and starts a daemon that disposes of message dialogs and records their text, so
 * steps that show a message can carry on. The six ordered tests share static state: test 1 writes
 * the key file that tests 3 and 6 decrypt with. Each recovery runs diagnose, which presets the
 * recovery wizard, and then decrypt.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.ltkm.unitobjects.CryptainerKey;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

import standin.ConfigDBCommand;
import standin.DataFiles;

/**
 * Generate Key File and Recover Data on the DataFort stand-in's config DB and data files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecoverDataTest
{
	/**
	 * PASS wraps every master key in the archives; CKF_PASS wraps the cryptainer keys in the key
	 * file that test 1 writes.
	 */
	static final String PASS = "archive passphrase", CKF_PASS = "key file passphrase";
	static LTKMUI ui;
	/**
	 * dir is a fresh temp directory. data holds df1's encrypted files, with their cleartext under
	 * data/clear for comparison. mka and ckf are the archive and key file that several tests
	 * reuse.
	 */
	static File dir, data, mka, ckf;
	static Properties df1, df2;
	/**
	 * Filled by the closer thread while the tests run on another thread, hence the synchronized
	 * list. A test clears it before a step and then looks for the message that step should raise.
	 */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void setUp() throws Exception
	{
		LTKMDatabaseInitializer.main(new String[0]);
		ui = new LTKMSystem(null, true).getUI();
		dir = Files.createTempDirectory("recover").toFile();
		df1 = loadDataFort("df1");
		df2 = loadDataFort("df2");
		data = new File(dir, "data");
		// Writes df1's encrypted files under data from the df1.df config DB written just before.
		DataFiles.main(new String[] { new File(dir, "df1.df").getPath(), data.getPath() });
		// df1's master key at archive position 4 (after df2's and two others)
		mka = archive("all.mka", df2.getProperty("mk.id"), "02000000" + "AB".repeat(16), "02000000" + "CD".repeat(16), df1.getProperty("mk.id"));
		ckf = new File(dir, "df1.ckf");
		// closes a message once it was seen the round before (see KeyTranslationTest.closeDialogs)
		Thread closer = new Thread(() -> {
			// A window holding a JOptionPane is recorded and disposed only if it was already
			// showing on the previous pass, about 50 ms earlier. A newly seen one is carried over
			// in showing, and any window not carried over is forgotten.
			List<Window> before = new ArrayList<Window>();
			while (true) {
				List<Window> showing = new ArrayList<Window>();
				for (Window w : Window.getWindows()) {
					JOptionPane p = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
					if (p != null && before.contains(w)) {
						dialogs.add(String.valueOf(p.getMessage()));
						w.dispose();
					}
					else if (p != null) {
						showing.add(w);
					}
				}
				before = showing;
				// An interrupt ends the loop; otherwise the daemon flag lets the JVM exit while
				// the thread is still running.
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	/** configdb stand-in → .df loaded as ConfigDBLoaderWizard drives the cruncher */
	static Properties loadDataFort(String name) throws Exception
	{
		Properties opt = new Properties();
		opt.setProperty("crypts", "2");
		Properties st = ConfigDBCommand.write(new File(dir, name + ".df"), opt);
		// loadConfigDB is given the relative tmp directory, so it is created here if it is
		// missing.
		new File("tmp").mkdirs();
		ConfigDBCruncher cruncher = ui.parent.getCDBCruncher();
		cruncher.loadConfigDB(new File(dir, name + ".df").getPath(), "tmp", ui.getAuditor());
		cruncher.storeConfigDB();
		cruncher.processConfigDB();
		return st;
	}

	/** .mka: MasterKeyID/Key pairs, each key = PBEKeyUtil wrap of that DataFort's (here: df1's or df2's) master key */
	static File archive(String name, String... mkids) throws Exception
	{
		StringBuilder xml = new StringBuilder("<Brilevel><MasterKeyArchive version=\"1.0\">");
		for (String mkid : mkids) {
			// A mkid picks df1's master key only if it equals df1's mk.id, and df2's otherwise.
			// The key is wrapped with PASS into a 140-byte buffer, then written as text through
			// KeyCatalog.stringify.
			String mk = (mkid.equals(df1.getProperty("mk.id")) ? df1 : df2).getProperty("mk");
			byte[] wrapped = new byte[140];
			new PBEKeyUtil(PASS).doKeyWrapWrapper(KeyCatalog.stringToByteArray(mk), mkid.getBytes(), new byte[4], 64, mkid.length(), 4, wrapped);
			xml.append("<MasterKeyInfo><MasterKeyID>").append(mkid).append("</MasterKeyID><Key>")
				.append(KeyCatalog.stringify(wrapped)).append("</Key></MasterKeyInfo>");
		}
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(xml.append("</MasterKeyArchive></Brilevel>").toString());
		}
		return f;
	}

	/**
	 * Depth-first search for the first component of the given type. A non-null text must also
	 * equal the label, and the match casts to JButton, so text may only be given when type is
	 * JButton or a subclass.
	 */
	static <T> T find(Component c, Class<T> type, String text)
	{
		if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a field declared on the object's own runtime class (superclasses are not searched) by
	 * reflection, so the wizards' private text fields can be typed into.
	 */
	static Object field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static CryptainerKey[] keysOf(Properties df) throws Exception
	{
		return ui.parent.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(df.getProperty("cdb.id"));
	}

	/** Recover Data: the file diagnosis of src, then "Start File Recovery" when it is offered */
	static String diagnose(File src)
	{
		// Types the path and presses Next; the report is the first JTextArea found in the
		// diagnosis pane. Recovery is pressed only when it is enabled, and errorPaths relies on
		// that to check it stays disabled for an unknown file.
		FileDiagnosisTool diag = ui.theFileDiag;
		diag.textField.setText(src.getPath());
		diag.nextButton.doClick();
		String report = find(diag.pane, javax.swing.JTextArea.class, null).getText();
		if (diag.recoveryButton.isEnabled()) {
			diag.recoveryButton.doClick();
		}
		return report;
	}

	/** SWRecoveryWizard: target, then its buttons; with a key file, its path and passphrase */
	static File decrypt(String keyFile, String passphrase) throws Exception
	{
		// Each call makes a new out* directory under dir as its target, so recovered files never
		// mix between calls. With keyFile null it presses only the first button, using the key the
		// archive step handed to the wizard. With a key file it also fills in the path and
		// passphrase and presses Start Decryption in the second panel.
		SWRecoveryWizard sw = ui.theSWRecoveryWizard;
		File target = Files.createTempDirectory(dir.toPath(), "out").toFile();
		((JTextComponent) field(sw, "targetText")).setText(target.getPath());
		((JButton) field(sw, "theButton")).doClick();
		if (keyFile != null) {
			((JTextComponent) field(sw, "ckfileText")).setText(keyFile);
			((JTextComponent) field(sw, "pwdText")).setText(passphrase);
			find(sw.secondPanel, JButton.class, "Start Decryption").doClick();
		}
		return target;
	}

	static void assertSameFile(String name, File recovered) throws Exception
	{
		// Compares byte for byte with the cleartext copy, name being the path relative to
		// data/clear.
		assertArrayEquals(Files.readAllBytes(new File(data, "clear/" + name).toPath()), Files.readAllBytes(recovered.toPath()), name);
	}

	@Test
	@Order(1)
	void generateKeyFileFromArchive() throws Exception
	{
		// The wizard is set up for all of df1's cryptainer keys with df1's recovery type. It takes
		// the master key from the archive, where df1's is the fourth entry, then the passphrase,
		// and writes the key file.
		CryptainerKeyFileWizard w = ui.theCryptKeyGenWiz;
		CryptainerKey[] cks = keysOf(df1);
		w.setTargetCryptainerKeys(cks, "df1-allkeys.ckf", ui.parent.getKeyCatalog().getRecoveryTypeGivenCDBID(df1.getProperty("cdb.id")));
		assertTrue(w.getFromArchiveAndSetMasterKey(mka.getPath(), PASS));
		JTextComponent[] pwd = { (JTextComponent) field(w, "txtPwd1"), (JTextComponent) field(w, "txtPwd2") };
		pwd[0].setText(CKF_PASS);
		pwd[1].setText(CKF_PASS);
		find((Container) field(w, "thePassphrasePanel"), JButton.class, "Next").doClick();
		w.writeCryptainerKeyFile(ckf.getPath());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ckf);
		// One Key element for each of the two cryptainers written for df1.
		assertEquals(2, doc.getElementsByTagName("Key").getLength());
		for (int i = 1; i <= 2; i++) {
			byte[] expected = new byte[64], got = new byte[64];
			// expected is the cryptainer key decrypted from the config DB with the cleartext
			// master key. got is the same key unwrapped from the file with CKF_PASS, so equality
			// shows the file holds each key under the new passphrase.
			ConfigDBReader.getDecryptedKey(df1.getProperty("mk"), KeyCatalog.stringToByteArray(df1.getProperty("ck." + i + ".key")), expected);
			int n = 0;
			// Searches for the entry whose CryptainerKeyID equals ck.i.id instead of assuming the
			// file's order. An id missing from the file runs past the list and ends the test with
			// an exception.
			for (; !doc.getElementsByTagName("CryptainerKeyID").item(n).getTextContent().equals(df1.getProperty("ck." + i + ".id")); n++);
			String id = doc.getElementsByTagName("CryptainerKeyID").item(n).getTextContent();
			assertTrue(new PBEKeyUtil(CKF_PASS).doKeyUnwrapWrapper(KeyCatalog.stringToByteArray(doc.getElementsByTagName("Key").item(n).getTextContent()),
				id.length(), 4, got, 64) != -1);
			assertArrayEquals(expected, got);
		}
	}

	@Test
	@Order(2)
	void recoverFileWithArchive() throws Exception
	{
		// The report must name df1 and its id, and ask for 2 recovery cards including the first,
		// which shows the file was traced to df1.
		String report = diagnose(new File(data, "file.dat"));
		assertTrue(report.contains(df1.getProperty("df.name")) && report.contains(df1.getProperty("df.id")), report);
		assertTrue(report.contains("2 of the following Recovery Cards") && report.contains(df1.getProperty("rc.1.id")), report);
		// The archive stands in for the cards: passInfoAndLaunchSWRecovery hands its master key to
		// the recovery wizard, which decrypt then runs with no key file.
		assertTrue(ui.theCryptKeyGenWiz.getFromArchiveAndSetMasterKey(mka.getPath(), PASS));
		ui.theCryptKeyGenWiz.passInfoAndLaunchSWRecovery();
		assertSameFile("file.dat", new File(decrypt(null, null), "file.dat"));
	}

	@Test
	@Order(3)
	void recoverDirectoryWithKeyFile() throws Exception
	{
		// The diagnosis presets only the source; the keys come from the key file written in test
		// 1, so this test depends on test 1 having run.
		diagnose(new File(data, "dir"));
		File out = decrypt(ckf.getPath(), CKF_PASS);
		for (String name : new String[] { "dir/a.dat", "dir/b.dat", "dir/sub/c.dat" }) {
			assertSameFile(name, new File(out, name));
		}
	}

	/** diagnosis of a file of a partially re-keyed cryptainer, the archive, then decryption of source (typed over the preset one) */
	static File recoverPartial(String diagnosed, String source) throws Exception
	{
		// The source field is overwritten after launch, so the diagnosed file and the decrypted
		// one can differ, as the last case of test 4 needs.
		diagnose(new File(data, diagnosed));
		assertTrue(ui.theCryptKeyGenWiz.getFromArchiveAndSetMasterKey(mka.getPath(), PASS));
		ui.theCryptKeyGenWiz.passInfoAndLaunchSWRecovery();
		((JTextComponent) field(ui.theSWRecoveryWizard, "sourceText")).setText(new File(data, source).getPath());
		return decrypt(null, null);
	}

	@Test
	@Order(4)
	void recoverPartiallyRekeyedFileWithArchive() throws Exception
	{
		assertSameFile("rekey/part.dat", new File(recoverPartial("rekey/part.dat", "rekey/part.dat"), "part.dat"));
		// the same re-key state in the second record of the .brilevel.rekey, its first record empty
		File rekey2 = new File(data, "rekey2");
		rekey2.mkdirs();
		Files.copy(new File(data, "rekey/part.dat").toPath(), new File(rekey2, "part.dat").toPath());
		// moved is all zeros except the 0x9000 bytes taken from offset 0x200 of the original and
		// placed at 0x9200. Since 0x9200 + 0x9000 = 0x12200, the file must be at least 0x12200
		// bytes long, or arraycopy throws.
		byte[] rk = Files.readAllBytes(new File(data, "rekey/.brilevel.rekey").toPath()), moved = new byte[rk.length];
		System.arraycopy(rk, 0x200, moved, 0x9200, 0x9000);
		Files.write(new File(rekey2, ".brilevel.rekey").toPath(), moved);
		assertSameFile("rekey/part.dat", new File(recoverPartial("rekey2/part.dat", "rekey2/part.dat"), "part.dat"));
		// a file of the cryptainer not re-keyed yet, chosen in the wizard after the diagnosis of the partial file
		Files.copy(new File(data, "file.dat").toPath(), new File(data, "rekey/other.dat").toPath());
		// The result must equal file.dat, which was copied unchanged into the rekey directory.
		assertSameFile("file.dat", new File(recoverPartial("rekey/part.dat", "rekey/other.dat"), "other.dat"));
	}

	@Test
	@Order(5)
	void recoverDirectoryWithKeyInMetadata() throws Exception
	{
		// a cryptainer the LKM does not know, its key (wrapped under df1's master key) in the metadata, an empty directory listed first
		File keyed = new File(dir, "keyed");
		new File(keyed, "a").mkdirs();
		new File(keyed, "b").mkdirs();
		// Whichever of a and b list() returns first stays empty and the other gets the file, so
		// the empty directory comes first in whatever order the file system lists them.
		File full = new File(keyed, keyed.list()[0].equals("a") ? "b" : "a");
		byte[] f = Files.readAllBytes(new File(data, "file.dat").toPath());
		f[8] |= 2;
		System.arraycopy(KeyCatalog.stringToByteArray("01000100" + "12".repeat(16)), 0, f, 0x20, 20);
		// 0x20 + 20 = 0x34, so the 64 bytes of df1's wrapped ck.1 key follow directly after the 20
		// bytes written before them.
		System.arraycopy(KeyCatalog.stringToByteArray(df1.getProperty("ck.1.key")), 0, f, 0x34, 64);
		Files.write(new File(full, "k.dat").toPath(), f);
		// The report text is matched exactly as the tool prints it, and it must name df1.
		String report = diagnose(keyed);
		assertTrue(report.contains("encrypting key in it's metadata") && report.contains(df1.getProperty("df.name")), report);
		// The archive still has to supply df1's master key, because the key inside the file is
		// wrapped under it.
		assertTrue(ui.theCryptKeyGenWiz.getFromArchiveAndSetMasterKey(mka.getPath(), PASS));
		ui.theCryptKeyGenWiz.passInfoAndLaunchSWRecovery();
		// Recovered files keep their path from the diagnosed directory's name down, hence keyed/a
		// or keyed/b, then k.dat, under the target.
		assertSameFile("file.dat", new File(decrypt(null, null), "keyed/" + full.getName() + "/k.dat"));
	}

	@Test
	@Order(6)
	void errorPaths() throws Exception
	{
		// a wrong passphrase for the key file is refused with the existing message
		dialogs.clear();
		diagnose(new File(data, "file.dat"));
		// The key file from test 1 with a wrong passphrase: the closer catches the refusal text,
		// and nothing is written to the target.
		File out = decrypt(ckf.getPath(), "wrong passphrase");
		assertTrue(dialogs.contains("The passphrase is incorrect. Please try again."), dialogs.toString());
		assertFalse(new File(out, "file.dat").exists());
		ui.theSWRecoveryWizard.resetScreen();

		// a file the DataFort did not encrypt beside file.dat, an empty directory listed first: reported, not "successfully decrypted"
		File withPlain = new File(dir, "withplain");
		new File(withPlain, "a").mkdirs();
		new File(withPlain, "b").mkdirs();
		File full = new File(withPlain, withPlain.list()[0].equals("a") ? "b" : "a");
		Files.copy(new File(data, "file.dat").toPath(), new File(full, "file.dat").toPath());
		// plain.txt holds 20 lines of text, so it is not empty yet was never encrypted; it is the
		// one file expected to fail.
		Files.writeString(new File(full, "plain.txt").toPath(), "This file was not encrypted by a DataFort.\n".repeat(20));
		dialogs.clear();
		diagnose(withPlain);
		decrypt(ckf.getPath(), CKF_PASS);
		assertTrue(dialogs.contains("1 file(s) could not be decrypted. Please try again."), dialogs.toString());
		ui.theSWRecoveryWizard.resetScreen();

		// keys of df2 and df1, archive of df2 only: refused (isValid was kept from df2's key)
		CryptainerKey[] mixed = { keysOf(df2)[0], keysOf(df1)[0] };
		ui.theCryptKeyGenWiz.setTargetCryptainerKeys(mixed, "mixed.ckf", 1501);
		dialogs.clear();
		assertFalse(ui.theCryptKeyGenWiz.getFromArchiveAndSetMasterKey(archive("df2.mka", df2.getProperty("mk.id")).getPath(), PASS));
		// The refusal is the first message recorded since the clear.
		assertTrue(dialogs.get(0).startsWith("This Recovery Key Archive cannot be used"), dialogs.toString());

		// a file not encrypted by a known DataFort: no recommendation, no recovery
		File unknown = new File(dir, "unknown");
		byte[] k = new byte[64];
		// The IDs written here belong to no config DB loaded in the catalog.
		DataFiles.write(unknown, "02000000" + "EF".repeat(16), "01000100" + "EF".repeat(16), k, k, "01000100" + "EE".repeat(16), k, k);
		// The diagnosis must make no recommendation, and the recovery button must stay disabled.
		assertTrue(diagnose(new File(unknown, "file.dat")).contains("No recommendations can be made"));
		assertFalse(ui.theFileDiag.recoveryButton.isEnabled());
	}
}
