package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.ltkm.ui.KeyCatalogRecoveryClient;
import com.brilevel.ltkm.ui.MasterKeyRecoveryProcess;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.token.client.pcsc.DataRecoveryClient;
import com.brilevel.token.client.pcsc.TokenAgent;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recovery cards in the slot-file reader: identify a card, recover master keys, write and read a .mka.
 */
class RecoveryCardTest
{
	static final SecureRandom RND = new SecureRandom();
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static LTKMSystem sys;
	static KeyCatalog kc;
	@TempDir
	static Path dir;
	static Path slot;

	/** a DataFort's recovery set: card files and the rows its config DB load puts in the catalog */
	static class CardSet
	{
		String mkid = "02000000" + HEX.formatHex(bytes(16));
		byte[] mk = bytes(64);
		List<Path> cards = new ArrayList<>();
		List<Properties> props = new ArrayList<>();
		List<String> ids = new ArrayList<>();

		CardSet(String name, int k, int n, int quorum, boolean gen2) throws Exception
		{
			for (int i = 0; i < n; i++)
			{
				Properties p = new Properties();
				p.setProperty("id", HEX.formatHex(bytes(17)));
				p.setProperty("user", name + "user" + i);
				p.setProperty("label", name + "label" + i);
				p.setProperty("comment", name + " domain");
				p.setProperty("password", "pw" + i);
				p.setProperty("version", "200");
				p.setProperty("key", HEX.formatHex(bytes(32)));
				Path f = dir.resolve(name + i + ".card");
				try (var out = Files.newOutputStream(f)) { p.store(out, null); }
				cards.add(f);
				props.add(p);
				ids.add(p.getProperty("id"));
				kc.insertRecoveryCardInfo(new RecoveryCard(p.getProperty("id"), p.getProperty("label"), p.getProperty("user"), p.getProperty("comment")));
			}
			long secretid = kc.getNextSecretID();
			kc.insertSecretInfo(secretid, mkid, quorum);
			long combo = kc.getBaseCombinationID();
			for (int[] c : subsets(n, k))
			{
				String combo2 = name + "-" + combo;
				if (gen2) kc.insertShareCombinationInfo(combo2, secretid); else kc.insertShareCombinationInfo(combo, secretid);
				byte[] last = mk.clone();
				for (int j = 0; j < k; j++)
				{
					byte[] part = last;
					if (j < k - 1)
					{
						part = bytes(64);
						for (int b = 0; b < 64; b++) last[b] ^= part[b];
					}
					Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
					aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(props.get(c[j]).getProperty("key")), "AES"));
					String share = HEX.formatHex(aes.doFinal(part));
					if (gen2) kc.insertSecretShareInfo(ids.get(c[j]), combo2, share); else kc.insertSecretShareInfo(ids.get(c[j]), combo, c[j] + 1, share);
				}
				combo++;
			}
		}

		String[] creds(int i) { return new String[] { props.get(i).getProperty("user"), props.get(i).getProperty("password") }; }
	}

	static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

	static List<int[]> subsets(int n, int k)
	{
		List<int[]> r = new ArrayList<>();
		for (int m = 0; m < (1 << n); m++)
		{
			if (Integer.bitCount(m) != k) continue;
			int[] c = new int[k];
			for (int i = 0, j = 0; i < n; i++) if ((m & (1 << i)) != 0) c[j++] = i;
			r.add(c);
		}
		return r;
	}

	@BeforeAll
	static void start() throws Exception
	{
		LTKMDatabaseInitializer.main(new String[0]);
		slot = dir.resolve("slot");
		System.setProperty("brilevel.cardreader", slot.toString());
		sys = new LTKMSystem(null, true);
		kc = sys.getKeyCatalog();
	}

	static void insert(Path card) throws Exception
	{
		Path tmp = dir.resolve("incoming");
		Files.copy(card, tmp, StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp, slot, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> r = new ArrayList<>();
		for (Component x : c.getComponents())
		{
			if (type.isInstance(x)) r.add(type.cast(x));
			if (x instanceof Container) r.addAll(find((Container)x, type));
		}
		return r;
	}

	/** one press of MasterKeyRecoveryProcess's Next, after putting a card in the slot and typing a card's credentials */
	static void step(MasterKeyRecoveryProcess p, Path card, String[] creds) throws Exception
	{
		if (card != null) insert(card);
		if (creds != null)
		{
			find(p, BrilevelJTextField.class).get(0).setText(creds[0]);
			find(p, BrilevelJPasswordField.class).get(0).setText(creds[1]);
		}
		find(p, BrilevelJButton.class).get(0).doClick();
	}

	static MasterKeyArchiveWizard chooseCards(CardSet s, int type, int... picked)
	{
		MasterKeyArchiveWizard w = sys.getUI().theMasterKeyArchiveGenWiz;
		w.setRecoveryType(type);
		w.setTargetMasterKeyIDs(new String[] { s.mkid });
		JList list = w.theCardList;
		int[] rows = new int[picked.length];
		for (int i = 0; i < picked.length; i++)
		{
			for (int j = 0; j < w.theRCards.length; j++) if (w.theRCards[j].getID().equals(s.ids.get(picked[i]))) rows[i] = j;
		}
		list.setSelectedIndices(rows);
		w.cardsChosen();
		return w;
	}

	@Test
	void generateKeyArchiveFrom2of3Cards() throws Exception
	{
		// the DataFort stand-in's 2-of-3 config DB, loaded as ConfigDBLoaderWizard loads it
		Properties opt = new Properties();
		opt.setProperty("quorum", "2/3");
		opt.setProperty("name", "alpha");
		opt.setProperty("cards", dir.resolve("alpha-cards").toString());
		Properties df = standin.ConfigDBCommand.write(dir.resolve("alpha.df").toFile(), opt);
		ConfigDBCruncher cruncher = sys.getCDBCruncher();
		new java.io.File("tmp").mkdirs();
		cruncher.loadConfigDB(dir.resolve("alpha.df").toString(), "tmp", sys.getAuditor());
		cruncher.storeConfigDB();
		cruncher.processConfigDB();
		String mkid = df.getProperty("mk.id");
		MasterKeyArchiveWizard w = sys.getUI().theMasterKeyArchiveGenWiz;
		w.setTargetDataFortID(df.getProperty("df.id"));
		w.setRecoveryType(1501);
		w.setTargetMasterKeyIDs(kc.getMKIDsGivenConfigDBID(df.getProperty("cdb.id")));
		String id1 = df.getProperty("rc.1.id"), id3 = df.getProperty("rc.3.id");
		List<Integer> rows = new ArrayList<>();
		for (int j = 0; j < w.theRCards.length; j++) if (w.theRCards[j].getID().equalsIgnoreCase(id1) || w.theRCards[j].getID().equalsIgnoreCase(id3)) rows.add(j);
		w.theCardList.setSelectedIndices(new int[] { rows.get(0), rows.get(1) });
		w.cardsChosen();
		MasterKeyRecoveryProcess p = find(w.getContentPane(), MasterKeyRecoveryProcess.class).get(0);
		Path c1 = Path.of(df.getProperty("rc.1.file")), c3 = Path.of(df.getProperty("rc.3.file"));
		String[] cr1 = { df.getProperty("rc.1.user"), df.getProperty("rc.1.password") }, cr3 = { df.getProperty("rc.3.user"), df.getProperty("rc.3.password") };
		step(p, c1, null);
		step(p, c3, cr1);
		step(p, c1, cr3);
		step(p, c3, null);
		step(p, null, null);
		assertEquals(MasterKeyArchiveWizard.PASSPHRASE, w.theState);

		w.txtPwd1.setText("archive-pass");
		w.txtPwd2.setText("archive-pass");
		w.passphraseEntered();
		String file = w.theFileField.getText();
		assertTrue(file.endsWith("alpha_KeyArchive.mka"));
		file = dir.resolve("alpha.mka").toString();
		w.theFileField.setText(file);
		w.finish();

		assertEquals(1, kc.getKeyArchivesGivenDFID(df.getProperty("df.id")).length);
		CryptainerKeyFileWizard ckfw = sys.getUI().theCryptKeyGenWiz;
		ckfw.setTargetCryptainerKeys(new CryptainerKey[] { new CryptainerKey("CK1", mkid, null) }, "x", 1501);
		assertTrue(ckfw.getFromArchiveAndSetMasterKey(file, "archive-pass"));
		HashMap wanted = new HashMap();
		wanted.put(mkid.toLowerCase(), "");
		HashMap keys = sys.getUI().theKeyTranslationWizard.getDomainKeys(file, "archive-pass", wanted);
		assertTrue(df.getProperty("mk").equalsIgnoreCase((String)keys.get(mkid.toLowerCase())));
	}

	@Test
	void slaveRecovers3of5CardsFor20SharesAndCallsTheKeyFileWizard() throws Exception
	{
		CardSet s = new CardSet("beta", 3, 5, ConfigDBCruncher.THREE_OF_FIVE, true);
		CryptainerKeyFileWizard ckfw = sys.getUI().theCryptKeyGenWiz;
		ckfw.setTargetCryptainerKeys(new CryptainerKey[] { new CryptainerKey("CK2", s.mkid, null) }, "x", 1502);
		MasterKeyArchiveWizard w = sys.getUI().theMasterKeyArchiveGenWiz;
		w.isSlave = true;
		w.theCallingMaster = MasterKeyArchiveWizard.CRYPT_WIZ;
		chooseCards(s, 1502, 1, 3, 4);
		MasterKeyRecoveryProcess p = find(w.getContentPane(), MasterKeyRecoveryProcess.class).get(0);
		Path c1 = s.cards.get(1), c2 = s.cards.get(3), c3 = s.cards.get(4);
		step(p, c1, null);
		step(p, c2, s.creds(1));
		step(p, null, s.creds(3));
		step(p, c3, null);
		step(p, c1, s.creds(4));
		step(p, null, null);
		step(p, c2, null);
		step(p, c3, null);
		step(p, null, null);

		assertFalse(w.isSlave);
		assertTrue(HEX.formatHex(s.mk).equalsIgnoreCase(w.getMasterKeyGivenMKID(s.mkid)));
		ckfw.setVisible(false);
	}

	@Test
	void identifyCardShowsTheCard() throws Exception
	{
		CardSet s = new CardSet("gamma", 2, 2, ConfigDBCruncher.TWO_OF_THREE, false);
		insert(s.cards.get(1));
		RecoveryCardReportWizard r = sys.getUI().theRCReportWiz;
		r.generateAndSetReportText();
		String text = find(r.getContentPane(), BrilevelJTextArea.class).get(0).getText();
		assertTrue(text.contains("gammalabel1") && text.contains("gamma domain") && text.contains(s.ids.get(1)) && text.contains("200"), text);
	}

	@Test
	void tokenAgentMainPrintsTheCard() throws Exception
	{
		CardSet s = new CardSet("delta", 2, 2, ConfigDBCruncher.TWO_OF_THREE, false);
		insert(s.cards.get(0));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			TokenAgent.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("the size + id is 11" + s.ids.get(0)), buf.toString());
	}

	@Test
	void errorPaths() throws Exception
	{
		CardSet s = new CardSet("eps", 2, 3, ConfigDBCruncher.TWO_OF_THREE, false);
		CardSet other = new CardSet("zeta", 2, 3, ConfigDBCruncher.TWO_OF_THREE, false);
		TokenAgent agent = new TokenAgent();

		// no card: the timed wait (Identify Card's "Card time out") returns null
		Files.deleteIfExists(slot);
		assertNull(agent.controlledWaitForRecoveryCard(false, 300));

		// wrong password: refused, and the card recovers nothing without a session
		insert(s.cards.get(0));
		DataRecoveryClient dc = agent.waitForRecoveryCard(false);
		long combo = kc.getCombinationIDForRCIDs(new RecoveryCard[] { new RecoveryCard(s.ids.get(0), "", "", ""), new RecoveryCard(s.ids.get(1), "", "", "") })[0];
		KeyCatalogRecoveryClient src = new KeyCatalogRecoveryClient(kc, combo, s.mkid);
		byte[] share = KeyCatalog.stringToByteArray(src.getShareGivenProperty("crypto." + s.ids.get(0)));
		assertEquals(1, dc.authenticate(s.creds(0)[0], "wrong"));
		assertNull(dc.recoverSecret(share));
		assertEquals(0, dc.authenticate(s.creds(0)[0], s.creds(0)[1]));
		assertEquals(65, dc.recoverSecret(share).length);

		// a share that does not decrypt
		assertNull(dc.recoverSecret(new byte[20]));

		// card of another DataFort
		assertFalse(src.isKeyValid(other.ids.get(0)));

		// a master key without recovery cards offers no tokens
		assertEquals(0, new KeyCatalogRecoveryClient(kc, combo, "02000000FFFF").getMinimumNumberOfTokens());
	}
}
