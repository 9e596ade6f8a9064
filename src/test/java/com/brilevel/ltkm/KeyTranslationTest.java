package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.util.BrilevelArrayUtils;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.NetCommand;

/**
 * Key translation between DataForts the stand-in wrote, loaded as ConfigDBLoaderWizard loads them, through the
 * wizard's Recovery Key Archive route (archives made from the DataForts' cards) and its Recovery Cards route.
 */
class KeyTranslationTest
{
	/**
	 * One passphrase protects every archive this class makes and opens, so any archive opens with
	 * it.
	 */
	static final String PASS = "archive-passphrase";
	static LTKMSystem sys;
	static KeyTranslationWizard wiz;
	@TempDir
	static File dir;

	/** A loaded DataFort: its ids, master key and recovery key archive. */
	static class DF
	{
		String dfid, name, cdbid, mkid, mk;
		File mka;
		int type;
		Properties st;
	}

	@BeforeAll
	static void start()
	{
		LTKMDatabaseInitializer.main(new String[0]);
		// the card reader of RecoveryCardTest's card steps
		RecoveryCardTest.dir = dir.toPath();
		RecoveryCardTest.slot = dir.toPath().resolve("slot");
		// Set before LTKMSystem is created on the next line.
		System.setProperty("brilevel.cardreader", RecoveryCardTest.slot.toString());
		sys = RecoveryCardTest.sys = new LTKMSystem(null, true);
		RecoveryCardTest.kc = sys.getKeyCatalog();
		wiz = sys.getUI().theKeyTranslationWizard;
	}

	/**
	 * Writes a DataFort of the type with the stand-in, loads it as ConfigDBLoaderWizard does, and makes its recovery key
	 * archive with Generate Recovery Key Archive... from its cards.
	 */
	static DF load(int type, boolean clearKey) throws Exception
	{
		DF df = new DF();
		df.type = type;
		Properties st = df.st = RecoveryCardTest.loadAndSelect(type, "2/3", clearKey);
		df.dfid = st.getProperty("df.id");
		df.mkid = st.getProperty("mk.id");
		df.mk = st.getProperty("mk");
		df.cdbid = st.getProperty("cdb.id");
		df.name = st.getProperty("df.name");
		df.mka = RecoveryCardTest.archive(st, PASS);
		return df;
	}

	/**
	 * Reads a private wizard field by name; a renamed field fails here with NoSuchFieldException.
	 */
	static Object field(String name) throws Exception
	{
		Field f = KeyTranslationWizard.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(wiz);
	}

	static void setField(String name, Object value) throws Exception
	{
		Field f = KeyTranslationWizard.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(wiz, value);
	}

	/** Opens the wizard on all keys of src as the DataFort popup item of the mode does; returns the offered targets. */
	static List<Object> open(DF src, int mode) throws Exception
	{
		CryptainerKey[] cks = sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(src.cdbid);
		wiz.setUpgradeMode(mode);
		wiz.setCryptainerKeysAndDFIDForTranslation(cks, src.dfid, sys.getKeyCatalog().getRecoveryTypeGivenCDBID(src.cdbid));
		// The targets offered are read from the wizard's DataFort combo box, in its item order.
		JComboBox list = (JComboBox)field("theDFList");
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < list.getItemCount(); i++)
			offered.add(list.getItemAt(i));
		return offered;
	}

	/**
	 * Translates all keys of src to tgt: the target picked, "Use Recovery Key Archives", the source and the
	 * target archive opened as the archive page's Next button opens them, then translateAndInsertKeys.
	 * Checks that each key decrypts under the target's key to the same cryptainer key as under the source's.
	 */
	static void translateAndCheck(DF src, DF tgt, int mode) throws Exception
	{
		assertTrue(open(src, mode).contains(tgt.name));
		((JComboBox)field("theDFList")).setSelectedItem(tgt.name);
		// theCKs is read only after the MK-based translation has started.
		wiz.startMKbasedTranslation();
		CryptainerKey[] cks = (CryptainerKey[])field("theCKs");
		// These three steps mirror the archive page's Next button. theTargetDKIDs is set before
		// the next line reads it back.
		setField("theSourceDKs", wiz.getDomainKeys(src.mka.getPath(), PASS, KeyTranslationWizard.getDomainKeys(cks)));
		setField("theTargetDKIDs", wiz.getTargetDKIDs());
		setField("theTargetDKs", wiz.getDomainKeys(tgt.mka.getPath(), PASS, (HashMap)field("theTargetDKIDs")));
		wiz.translateAndInsertKeys();
		// Resets the wizard so the next translateAndCheck in the same test starts from a clean
		// screen.
		wiz.resetScreen();
		check(src, tgt, cks);
	}

	/** Checks that each key of cks decrypts under tgt's key to the same cryptainer key as under src's, and the translated rows. */
	static void check(DF src, DF tgt, CryptainerKey[] cks) throws Exception
	{
		HashMap<String, CryptainerKey> translated = new HashMap<String, CryptainerKey>();
		for (CryptainerKey ck : sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(tgt.cdbid))
			translated.put(ck.getID().substring(8), ck);
		// Only the first 32 bytes are compared: a DCC to DCCN upgrade derives the second half
		// afresh (see translateKeysTo30DCCNDataFort).
		int n = 32;
		for (CryptainerKey ck : cks)
		{
			CryptainerKey t = translated.get(ck.getID().substring(8));
			assertNotNull(t, ck.getID());
			assertEquals(tgt.mkid, t.getEncryptingMasterKeyID());
			assertArrayEquals(Arrays.copyOf(clear(src, ck), n), Arrays.copyOf(clear(tgt, t), n));
		}
		// Every test translates into a given target only once, so its row count must equal the
		// number of source keys. A second translation into the same target would break this.
		ResultSet rs = sys.getDBManager().executeQuery("SELECT COUNT(*) FROM translatedcryptainerstable WHERE configdbid = '"
			+ tgt.cdbid + "'").getResultSet();
		rs.next();
		assertEquals(cks.length, rs.getInt(1));
	}

	/**
	 * Starts a thread that closes every dialog shown, until interrupted. A dialog is closed once it was seen showing
	 * the round before: closed at once, a modal dialog could be hidden before its show() waits, and never return.
	 */
	static Thread closeDialogs()
	{
		Thread closer = new Thread(() -> {
			List<Window> before = new ArrayList<Window>();
			while (true)
			{
				List<Window> showing = new ArrayList<Window>();
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						if (before.contains(w)) w.dispose(); else showing.add(w);
				before = showing;
				// An interrupt ends the loop. If it lands outside sleep, the next sleep throws at
				// once.
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		closer.start();
		return closer;
	}

	/** The clear key of ck under df's master key (all zeros for a cleartext key). */
	static byte[] clear(DF df, CryptainerKey ck)
	{
		byte[] out = new byte[64];
		byte[] blob = ck.getKey().getKey();
		if (BrilevelArrayUtils.isByteArrayAllZeros(blob))
			return out;
		int recType = KeyTranslationWizard.decodeRecoveryType(new DataFort(df.dfid, df.type, null, null, null, 0, null));
		// The recovery type decides which unwrap fits the blob; a failed unwrap fails the test.
		assertTrue(recType < 1503 ? ConfigDBReader.getDecryptedKey(df.mk, blob, out)
			: ConfigDBReader.getDecryptedKey2S(df.mk, blob, out));
		return out;
	}

	@Test
	void translateKeysSameGeneration() throws Exception
	{
		// Crypto-1: the cleartext key's signature is checked under the source's vault and signing keys
		DF src = load(6, true), tgt = load(9, false);
		translateAndCheck(src, tgt, KeyTranslationWizard.UPGRADE_NONE);
		// the target DataFort gets the translated key from the service by a key query
		String ckid = Arrays.stream(sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(src.cdbid))
			.filter(ck -> !ck.getID().startsWith("00000000")).findFirst().get().getID();
		byte[] key = sys.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid, tgt.cdbid).getKey().getKey();
		DataFortCommunicator service = new DataFortCommunicator(27000, sys);
		service.start();
		try
		{
			String reply = new NetCommand("127.0.0.1", 27000, false, "").query(NetCommand.queryV1(tgt.mkid, ckid));
			// The reply is lowercased, so the match holds only if KeyCatalog.stringify gives
			// lowercase text.
			assertTrue(reply.toLowerCase().contains(KeyCatalog.stringify(key)), reply);
		}
		finally
		{
			// Stopped in finally so port 27000 is freed even when the query fails.
			service.stop();
		}
		// Crypto 3.0 DCC
		translateAndCheck(load(11, false), load(11, false), KeyTranslationWizard.UPGRADE_NONE);
	}

	/**
	 * Translates all keys of src to tgt with "Use Recovery Cards": the card wizard recovers the source's master key,
	 * then (second round) the target's.
	 */
	static void translateWithCards(DF src, DF tgt, int mode) throws Exception
	{
		assertTrue(open(src, mode).contains(tgt.name));
		((JComboBox)field("theDFList")).setSelectedItem(tgt.name);
		CryptainerKey[] cks = (CryptainerKey[])field("theCKs");
		wiz.startTranslation();
		// Order matters: the source's cards first, then the target's, as the wizard recovers them
		// in that order.
		for (DF df : new DF[] { src, tgt })
			RecoveryCardTest.present(sys.getUI().theMasterKeyArchiveGenWiz, df.st, 1, 3);
		check(src, tgt, cks);
	}

	@Test
	void translateKeysWithRecoveryCards() throws Exception
	{
		// The card wizard shows dialogs; without the closer a modal one would block the test.
		Thread closer = closeDialogs();
		try
		{
			// 2.0 cards for the source, Crypto-1 cards for the 3.0 target
			translateWithCards(load(5, false), load(11, false), KeyTranslationWizard.UPGRADE_16_TO_20S);
			translateWithCards(load(11, false), load(12, false), KeyTranslationWizard.UPGRADE_NAS3DCC_TO_NAS3DCCN);
			translateWithCards(load(6, true), load(7, false), KeyTranslationWizard.UPGRADE_16_TO_20S);
		}
		finally
		{
			closer.interrupt();
		}
	}

	@Test
	void translateKeysTo20DataFort() throws Exception
	{
		translateAndCheck(load(4, true), load(5, false), KeyTranslationWizard.UPGRADE_16_TO_20);
	}

	@Test
	void translateKeysTo30DataFort() throws Exception
	{
		DF san20 = load(7, false);
		// a SAN 2.0 DataFort's cryptainers are loaded as SAN cryptainers, as its table shows them
		assertEquals(3, sys.getKeyCatalog().getSANCryptainerDisplayUnitsGivenCDBID(san20.cdbid, san20.dfid).length);
		translateAndCheck(load(6, true), san20, KeyTranslationWizard.UPGRADE_16_TO_20S);
		translateAndCheck(load(5, false), load(11, false), KeyTranslationWizard.UPGRADE_16_TO_20S);
	}

	@Test
	void translateKeysTo30DCCNDataFort() throws Exception
	{
		DF dcc = load(11, false);
		// the DataFort popup of a 3.0 DCC DataFort offers the item, and it opens the wizard in this mode
		TreePath path = new TreePath(new Object[] { "", "", new DefaultMutableTreeNode(
			sys.getCDBCatalog().getDataFortGivenID(dcc.dfid)) });
		assertTrue(Arrays.stream(new PopupProcessor(sys.getUI()).getMenuItemsForDataFortClick(path)).anyMatch(
			c -> c instanceof JMenuItem && ((JMenuItem)c).getText().equals("Translate Keys to a 3.0 DCCN DataFort")));
		assertEquals(KeyTranslationWizard.UPGRADE_NAS3DCC_TO_NAS3DCCN,
			sys.getUI().getUpgradeMode(sys.getCDBCatalog().getDataFortGivenID(dcc.dfid)));
		DF dccn = load(12, false);
		translateAndCheck(dcc, dccn, KeyTranslationWizard.UPGRADE_NAS3DCC_TO_NAS3DCCN);
		// the upgrade derives the key's second half as SHA-256(first half || 01 00)
		String id = sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(dcc.cdbid)[0].getID().substring(8);
		byte[] key = clear(dccn, Arrays.stream(sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(dccn.cdbid))
			.filter(ck -> ck.getID().substring(8).equals(id)).findFirst().get());
		java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
		sha.update(key, 0, 32);
		// digest(input) hashes bytes 0..31 followed by 01 00. Its 32 bytes must equal key bytes
		// 32..63.
		assertArrayEquals(sha.digest(new byte[] { 1, 0 }), Arrays.copyOfRange(key, 32, 64));
	}

	@Test
	void wrongArchiveAndIncompatibleTargets() throws Exception
	{
		// The two type-3 DataForts are compatible with each other; the type-4 one is not offered.
		DF src = load(3, false), other = load(3, false), sixteen = load(4, false);
		// a target of an incompatible type is not offered
		List<Object> offered = open(src, KeyTranslationWizard.UPGRADE_NONE);
		assertTrue(offered.contains(other.name));
		assertTrue(!offered.contains(sixteen.name));
		// another DataFort's archive, and the right archive with a wrong passphrase, are refused (the dialog closed)
		Thread closer = closeDialogs();
		try
		{
			HashMap ids = KeyTranslationWizard.getDomainKeys(sys.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(src.cdbid));
			// null is the refusal; the closer dismisses the error dialog shown meanwhile.
			assertNull(wiz.getDomainKeys(other.mka.getPath(), PASS, ids));
			assertNull(wiz.getDomainKeys(src.mka.getPath(), "wrong-passphrase", ids));
		}
		finally
		{
			closer.interrupt();
		}
	}
}
