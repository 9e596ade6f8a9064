/*
 * Exercises recovery cards through a card reader that a system property points at a slot file; a
 * card is inserted by moving a properties file onto that path. CardSet builds card files and
 * catalog rows for a set of n cards whose master key is split into XOR shares, each encrypted with
 * its card's AES key. Other tests load a config DB and drive the archive and key file wizards
 * through their card steps. Results are checked by reading back what the wizards write and
 * comparing it with the keys from the config DB.
 */
package com.brilevel.ltkm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.ltkm.ui.KeyCatalogRecoveryClient;
import com.brilevel.ltkm.ui.MasterKeyRecoveryProcess;
import com.brilevel.ltkm.unitobjects.DataFort;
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
import java.io.File;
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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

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
		/**
		 * A random 16-byte hex suffix after a fixed prefix, so each set gets its own master key
		 * id.
		 */
		String mkid = "02000000" + HEX.formatHex(bytes(16));
		/**
		 * The 64-byte master key that the shares of every combination recombine to.
		 */
		byte[] mk = bytes(64);
		List<Path> cards = new ArrayList<>();
		List<Properties> props = new ArrayList<>();
		List<String> ids = new ArrayList<>();

		/**
		 * For each of the n cards, writes a properties file (17-byte id, user, label, comment,
		 * password, version, 32-byte AES key) and records the card in the catalog. It then adds
		 * one secret row with the quorum, and for every k-card subset one combination row with k
		 * shares. It needs kc, so sets can only be built after start.
		 */
		CardSet(String name, int k, int n, int quorum) throws Exception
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
			// Combination ids start at the catalog's base and rise by one per subset.
			long combo = kc.getBaseCombinationID();
			for (int[] c : subsets(n, k))
			{
				kc.insertShareCombinationInfo(combo, secretid);
				// Splits mk into k XOR parts: the first k-1 are random and each is XORed into
				// last, so XORing all k parts gives mk back. With k=2, part0 is random and part1 =
				// mk ^ part0.
				byte[] last = mk.clone();
				for (int j = 0; j < k; j++)
				{
					byte[] part = last;
					if (j < k - 1)
					{
						part = bytes(64);
						for (int b = 0; b < 64; b++) last[b] ^= part[b];
					}
					// 64 bytes are four AES blocks, so ECB with no padding gives a 64-byte share;
					// the 32-byte card key selects AES-256.
					Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
					aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(props.get(c[j]).getProperty("key")), "AES"));
					String share = HEX.formatHex(aes.doFinal(part));
					// The share number is the card's 1-based position in the whole set, not in the
					// subset.
					kc.insertSecretShareInfo(ids.get(c[j]), combo, c[j] + 1, share);
				}
				combo++;
			}
		}

		/**
		 * User and password of card i, the pair a card prompt asks for.
		 */
		String[] creds(int i) { return new String[] { props.get(i).getProperty("user"), props.get(i).getProperty("password") }; }
	}

	static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

	/**
	 * Every k-element subset of 0..n-1 in ascending index order, found by trying each n-bit mask
	 * with exactly k bits set. For n=3 and k=2, the masks 3, 5 and 6 give [0,1], [0,2] and [1,2].
	 */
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
		// The reader property must be set before LTKMSystem is built, so the system reads cards
		// from the slot file.
		LTKMDatabaseInitializer.main(new String[0]);
		slot = dir.resolve("slot");
		System.setProperty("brilevel.cardreader", slot.toString());
		sys = new LTKMSystem(null, true);
		kc = sys.getKeyCatalog();
		KeyTranslationTest.closeDialogs();
	}

	static void insert(Path card) throws Exception
	{
		// Copies to a side file, then renames it onto the slot atomically, so the reader never
		// sees a half-written card; the rename replaces any card already there.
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
		// The card goes in before the credentials are typed; a null card or null creds leaves the
		// slot or the fields as they are. The first button found is pressed as Next.
		if (card != null) insert(card);
		if (creds != null)
		{
			find(p, BrilevelJTextField.class).get(0).setText(creds[0]);
			find(p, BrilevelJPasswordField.class).get(0).setText(creds[1]);
		}
		find(p, BrilevelJButton.class).get(0).doClick();
	}

	/** a DataFort of the type and quorum from the stand-in, loaded as ConfigDBLoaderWizard loads it, and selected in the tree */
	static Properties loadAndSelect(int type, String quorum, boolean clearKey) throws Exception
	{
		// The file name counts dir's entries, and each call adds a file, so every call gets a new
		// name.
		Properties opt = new Properties();
		opt.setProperty("type", "" + type);
		opt.setProperty("quorum", quorum);
		opt.setProperty("clearkey", clearKey ? "yes" : "no");
		File f = new File(dir.toFile(), "df" + dir.toFile().list().length + ".df");
		Properties st = standin.ConfigDBCommand.write(f, opt);
		ConfigDBCruncher cruncher = sys.getCDBCruncher();
		new File("tmp").mkdirs();
		cruncher.loadConfigDB(f.getPath(), "tmp", sys.getAuditor());
		cruncher.storeConfigDB();
		cruncher.processConfigDB();
		LTKMUI ui = sys.getUI();
		// The tree is refreshed so the new DataFort appears; the node whose DataFort id matches
		// df.id is selected, and the later launch calls act on that selection.
		ui.refreshTree();
		for (int i = 0; i < ui.dataforts.getChildCount(); i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)ui.dataforts.getChildAt(i);
			if (((DataFort)n.getUserObject()).getID().equals(st.getProperty("df.id"))) ui.theTree.setSelectionPath(new TreePath(n.getPath()));
		}
		return st;
	}

	/** chooses the stand-in's cards (1-based) in the card wizard, presents them and types their credentials */
	static void present(MasterKeyArchiveWizard w, Properties st, int... cards) throws Exception
	{
		// Picks the list rows whose card id matches rc.N.id ignoring case, then steps the recovery
		// process through a fixed order of inserts and credentials.
		List<Integer> rows = new ArrayList<>();
		Path[] c = new Path[cards.length];
		String[][] cr = new String[cards.length][];
		for (int i = 0; i < cards.length; i++)
		{
			String p = "rc." + cards[i] + ".";
			for (int j = 0; j < w.theRCards.length; j++) if (w.theRCards[j].getID().equalsIgnoreCase(st.getProperty(p + "id"))) rows.add(j);
			c[i] = Path.of(st.getProperty(p + "file"));
			cr[i] = new String[] { st.getProperty(p + "user"), st.getProperty(p + "password") };
		}
		w.theCardList.setSelectedIndices(rows.stream().mapToInt(Integer::intValue).toArray());
		w.cardsChosen();
		MasterKeyRecoveryProcess p = find(w.getContentPane(), MasterKeyRecoveryProcess.class).get(0);
		// Two cards: insert card 1; insert card 2 and type card 1's credentials; insert card 1
		// again and type card 2's; insert card 2 again.
		if (cards.length == 2)
		{
			step(p, c[0], null);
			step(p, c[1], cr[0]);
			step(p, c[0], cr[1]);
			step(p, c[1], null);
		}
		else
		{
			// Three cards follow the same pattern, with some presses that neither insert a card
			// nor type credentials.
			step(p, c[0], null);
			step(p, c[1], cr[0]);
			step(p, null, cr[1]);
			step(p, c[2], null);
			// the third card's prompt does not show the second card's credentials
			assertEquals("", find(p, BrilevelJTextField.class).get(0).getText());
			step(p, c[0], cr[2]);
			step(p, null, null);
			step(p, c[1], null);
			step(p, c[2], null);
		}
		// A last Next with nothing changed ends the process.
		step(p, null, null);
	}

	/** the selected DataFort's popup item Generate Recovery Key Archive... with its cards 1 and 3; returns the .mka */
	static File archive(Properties st, String pass) throws Exception
	{
		// Presents cards 1 and 3. The wizard must reach the passphrase state and propose a file
		// name ending in the DataFort name plus _KeyArchive.mka before the test sets its own path
		// under dir.
		sys.getUI().launchMasterKeyArchiveWizard();
		MasterKeyArchiveWizard w = sys.getUI().theMasterKeyArchiveGenWiz;
		present(w, st, 1, 3);
		assertEquals(MasterKeyArchiveWizard.PASSPHRASE, w.theState);
		w.txtPwd1.setText(pass);
		w.txtPwd2.setText(pass);
		w.passphraseEntered();
		assertTrue(w.theFileField.getText().endsWith(st.getProperty("df.name") + "_KeyArchive.mka"));
		File file = dir.resolve(st.getProperty("df.id") + ".mka").toFile();
		w.theFileField.setText(file.getPath());
		w.finish();
		return file;
	}

	@Test
	void generateKeyArchiveFromTheCardsOfA30DataFort() throws Exception
	{
		// The archive is read back through getDomainKeys, with the lower-cased master key id as
		// the map key.
		Properties df = loadAndSelect(11, "2/3", false);
		String mkid = df.getProperty("mk.id");
		File file = archive(df, "archive-pass");
		// Exactly one archive is recorded for this DataFort in the catalog.
		assertEquals(1, kc.getKeyArchivesGivenDFID(df.getProperty("df.id")).length);
		HashMap wanted = new HashMap();
		wanted.put(mkid.toLowerCase(), "");
		HashMap keys = sys.getUI().theKeyTranslationWizard.getDomainKeys(file.getPath(), "archive-pass", wanted);
		assertTrue(df.getProperty("mk").equalsIgnoreCase((String)keys.get(mkid.toLowerCase())));
	}

	@Test
	void generateKeyFileWith3of5CardsOfA30DataFort() throws Exception
	{
		Properties df = loadAndSelect(11, "3/5", false);
		// the popup item Generate Key File..., then Next with "Use Recovery Cards"
		sys.getUI().launchCryptainerKeyFileWizardForAllKeysInDF();
		CryptainerKeyFileWizard ckfw = sys.getUI().theCryptKeyGenWiz;
		// Next is the first showing button labelled Next, because the wizard holds the buttons of
		// several panels.
		find(ckfw.getContentPane(), BrilevelJButton.class).stream().filter(b -> b.getText().equals("Next") && b.isShowing()).findFirst().get().doClick();
		present(sys.getUI().theMasterKeyArchiveGenWiz, df, 2, 4, 5);
		assertFalse(sys.getUI().theMasterKeyArchiveGenWiz.isSlave);
		((BrilevelJPasswordField)RecoverDataTest.field(ckfw, "txtPwd1")).setText("key file pass");
		((BrilevelJPasswordField)RecoverDataTest.field(ckfw, "txtPwd2")).setText("key file pass");
		find(ckfw.getContentPane(), BrilevelJButton.class).stream().filter(b -> b.getText().equals("Next") && b.isShowing()).findFirst().get().doClick();
		File ckf = dir.resolve("df.ckf").toFile();
		ckfw.writeCryptainerKeyFile(ckf.getPath());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ckf);
		// Each of the three Key entries is matched to its ck.n.id by counting up from n=1. The
		// expected key comes from getDecryptedKey3DCC, which must return true.
		for (int i = 0; i < 3; i++)
		{
			String id = doc.getElementsByTagName("CryptainerKeyID").item(i).getTextContent();
			int n = 1;
			while (!df.getProperty("ck." + n + ".id").equals(id)) n++;
			byte[] expected = new byte[64], got = new byte[64];
			assertTrue(ConfigDBReader.getDecryptedKey3DCC(df.getProperty("mk"), KeyCatalog.stringToByteArray(df.getProperty("ck." + n + ".key")), expected));
			assertTrue(new PBEKeyUtil("key file pass").doKeyUnwrapWrapper(
				KeyCatalog.stringToByteArray(doc.getElementsByTagName("Key").item(i).getTextContent()), id.length(), 4, got, 64) != -1);
			assertArrayEquals(expected, got);
		}
		ckfw.setVisible(false);
	}

	@Test
	void identifyCardShowsTheCard() throws Exception
	{
		// A 2-of-2 set has one combination of both cards; card 2 is inserted, and the report must
		// show its label, comment, id and version 200.
		CardSet s = new CardSet("gamma", 2, 2, ConfigDBCruncher.TWO_OF_THREE);
		insert(s.cards.get(1));
		RecoveryCardReportWizard r = sys.getUI().theRCReportWiz;
		r.generateAndSetReportText();
		String text = find(r.getContentPane(), BrilevelJTextArea.class).get(0).getText();
		assertTrue(text.contains("gammalabel1") && text.contains("gamma domain") && text.contains(s.ids.get(1)) && text.contains("200"), text);
	}

	@Test
	void tokenAgentMainPrintsTheCard() throws Exception
	{
		CardSet s = new CardSet("delta", 2, 2, ConfigDBCruncher.TWO_OF_THREE);
		insert(s.cards.get(0));
		// System.out is swapped for a buffer so TokenAgent.main's output can be searched, and it
		// is restored in finally.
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
		CardSet s = new CardSet("eps", 2, 3, ConfigDBCruncher.TWO_OF_THREE);
		CardSet other = new CardSet("zeta", 2, 3, ConfigDBCruncher.TWO_OF_THREE);
		TokenAgent agent = new TokenAgent();

		// no card: the timed wait (Identify Card's "Card time out") returns null
		Files.deleteIfExists(slot);
		assertNull(agent.controlledWaitForRecoveryCard(false, 300));

		// wrong password: refused, and the card recovers nothing without a session
		insert(s.cards.get(0));
		DataRecoveryClient dc = agent.waitForRecoveryCard(false);
		// The combination of cards 1 and 2 of set s, and a client reading that combination's
		// shares for s's master key.
		long combo = kc.getCombinationIDForRCIDs(new RecoveryCard[] { new RecoveryCard(s.ids.get(0), "", "", ""), new RecoveryCard(s.ids.get(1), "", "", "") })[0];
		KeyCatalogRecoveryClient src = new KeyCatalogRecoveryClient(kc, combo, s.mkid);
		byte[] share = KeyCatalog.stringToByteArray(src.getShareGivenProperty("crypto." + s.ids.get(0)));
		// authenticate returns 1 for the wrong password and 0 for the right one; until the right
		// one is given, recoverSecret returns null for a real share.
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
