/*
 * A Swing wizard that recovers master keys from a quorum of Recovery Cards over four screens: card
 * choice, card ceremony, passphrase and file. setTargetMasterKeyIDs loads the cards and the quorum
 * for the target keys. cardsChosen then turns the chosen cards into a queue of (combination,
 * master key) jobs. startNextRecovery runs one MasterKeyRecoveryProcess per job, and finished()
 * stores each key by upper-cased ID in theRecoveredMKs. When the queue is empty, a standalone run
 * asks for a passphrase and a file, and writeKeyArchive writes the keys wrapped under that
 * passphrase; with isSlave set, the frame hides and calls MKReady on the wizard named by
 * theCallingMaster.
 */
package com.brilevel.ltkm;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ui.KeyCatalogRecoveryClient;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.ui.MKRProcessUser;
import com.brilevel.ltkm.ui.MasterKeyRecoveryProcess;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.Secret;
import com.brilevel.token.client.pcsc.DataRecoveryClient;
import com.brilevel.token.client.pcsc.TokenAgent;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJScrollPane;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.BrilevelStringUtils;
import com.brilevel.xml.DOMUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Recovers master keys from a quorum of Recovery Cards. Standalone it writes a Recovery Key Archive (.mka) of the
 * DataFort's master keys; as a slave it hands the recovered keys to the calling wizard.
 */
public class MasterKeyArchiveWizard extends BrilevelJFrame implements MKRProcessUser
{
	/**
	 * Values of theCallingMaster; finished() uses them to choose which wizard's MKReady to call.
	 */
	static final int CRYPT_WIZ = 1;
	static final int KEYTRANS_WIZ = 2;

	/**
	 * States passed to showScreen, one for each of the four panels.
	 */
	static final int CHOOSE_CARDS = 0;
	static final int RECOVERING = 1;
	static final int PASSPHRASE = 2;
	static final int CHOOSE_FILE = 3;

	/**
	 * Preferred size of every panel; the card list scroller is 20 pixels narrower than this width.
	 */
	public final static int DCR_WIZARD_WIDTH = 370;
	public final static int DCR_WIZARD_HEIGTH = 215;

	LTKMUI theUI;
	boolean isSlave;
	int recoveryType = -1;
	boolean optimizedRecovery;
	int theState;
	int theCallingMaster;
	TokenAgent theAgent;
	DataRecoveryClient theDRClient;
	int CARD_WAIT_TIME = 1000;
	/**
	 * cardsChosen indexes this array with the list's selected indices, so its order must match the
	 * rows of theCardList's model.
	 */
	RecoveryCard[] theRCards = new RecoveryCard[0];

	private String theTargetDFID;
	private String[] theTargetMKIDs;
	/**
	 * Maps an upper-cased MKID to its recovered master key string. It survives showFirstScreen and
	 * is cleared only by resetAllText and setTargetMasterKeyIDs.
	 */
	private HashMap theRecoveredMKs = new HashMap();
	/**
	 * Queue of Object[] { combination ID (Long or String), MKID }, consumed from the front by
	 * startNextRecovery.
	 */
	private List theJobs = new ArrayList();
	private String theCurrentMKID;
	private MasterKeyRecoveryProcess theProcess;
	/**
	 * Set by passphraseEntered, read by writeKeyArchive, and cleared by resetAllText.
	 */
	private String thePassphrase;

	private BrilevelWizardWindowPanel wincloser;
	private BrilevelJPanel theCardsPanel;
	private BrilevelJPanel theRecoveryPanel;
	private BrilevelJPanel thePassphrasePanel;
	private BrilevelJPanel theFilePanel;
	private BrilevelJTextArea theCardsText;
	JList theCardList;
	BrilevelJPasswordField txtPwd1;
	BrilevelJPasswordField txtPwd2;
	BrilevelJTextField theFileField;

	MasterKeyArchiveWizard(LTKMUI ui)
	{
		super(LTKMUI.TITLE_STRING);
		theUI = ui;
		theAgent = new TokenAgent();
		addWindowListener(new MasterKeyArchiveWizardClosure(this));
		buildAndAttachUI();
		showFirstScreen();
		pack();
		setResizable(false);
	}

	/**
	 * All four panels stay in wincloser; showScreen switches between them only by changing which
	 * one is visible.
	 */
	private void buildAndAttachUI()
	{
		wincloser = new BrilevelWizardWindowPanel();

		// step 0: the cards
		theCardsPanel = makePanel();
		theCardsText = new BrilevelJTextArea();
		theCardsText.setEditable(false);
		theCardsText.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theCardsPanel.add(theCardsText);
		// setTargetMasterKeyIDs replaces this model after reloading theRCards.
		theCardList = new JList(new RecoveryCardListModel(this));
		BrilevelJScrollPane scroller = new BrilevelJScrollPane(theCardList);
		scroller.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH - 20, 100));
		theCardsPanel.add(scroller);
		theCardsPanel.add(makeButton("Next", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cardsChosen();
			}
		}));

		// step 1: the card ceremony of MasterKeyRecoveryProcess
		theRecoveryPanel = makePanel();

		// step 2: the passphrase
		thePassphrasePanel = makePanel();
		BrilevelJTextArea passText = new BrilevelJTextArea();
		passText.setEditable(false);
		passText.setBackground(BrilevelDefines.DCR_BACKGROUND);
		passText.setText("\n  Enter a passphrase (at least 8 characters) for the Recovery Key Archive,\n  and again to confirm it.\n");
		thePassphrasePanel.add(passText);
		txtPwd1 = new BrilevelJPasswordField();
		txtPwd2 = new BrilevelJPasswordField();
		txtPwd1.setMaximumSize(new Dimension(240, 20));
		txtPwd2.setMaximumSize(new Dimension(240, 20));
		thePassphrasePanel.add(txtPwd1);
		thePassphrasePanel.add(txtPwd2);
		thePassphrasePanel.add(makeButton("Next", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				passphraseEntered();
			}
		}));

		// step 3: the file
		theFilePanel = makePanel();
		BrilevelJTextArea fileText = new BrilevelJTextArea();
		fileText.setEditable(false);
		fileText.setBackground(BrilevelDefines.DCR_BACKGROUND);
		fileText.setText("\n  Choose the location where the Recovery Key Archive will be stored.\n");
		theFilePanel.add(fileText);
		theFileField = new BrilevelJTextField();
		theFileField.setMaximumSize(new Dimension(240, 20));
		theFilePanel.add(theFileField);
		theFilePanel.add(makeButton("Browse...", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new LTKMFileFilter(LTKMSystem.MKA_FILE_EXT));
				// Opens the chooser at the current path, which is the default name set by
				// passphraseEntered; if the dialog is cancelled, the field keeps its text.
				chooser.setSelectedFile(new File(theFileField.getText()));
				if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(null))
				{
					theFileField.setText(chooser.getSelectedFile().getPath());
				}
			}
		}));
		theFilePanel.add(makeButton("Finish", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				finish();
			}
		}));

		wincloser.add(theCardsPanel);
		wincloser.add(theRecoveryPanel);
		wincloser.add(thePassphrasePanel);
		wincloser.add(theFilePanel);
		getContentPane().add(wincloser);
	}

	private BrilevelJPanel makePanel()
	{
		BrilevelJPanel p = new BrilevelJPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
		p.setBackground(BrilevelDefines.DCR_BACKGROUND);
		return p;
	}

	private BrilevelJButton makeButton(String label, ActionListener l)
	{
		BrilevelJButton b = new BrilevelJButton(label);
		b.addActionListener(l);
		return b;
	}

	/**
	 * Records the state and shows only the matching panel; validate and repaint make the swap take
	 * effect.
	 */
	private void showScreen(int state)
	{
		theState = state;
		theCardsPanel.setVisible(state == CHOOSE_CARDS);
		theRecoveryPanel.setVisible(state == RECOVERING);
		thePassphrasePanel.setVisible(state == PASSPHRASE);
		theFilePanel.setVisible(state == CHOOSE_FILE);
		validate();
		repaint();
	}

	/**
	 * Back to the choice of cards; the recovered keys stay.
	 */
	void showFirstScreen()
	{
		// Dropping the process and the pending jobs abandons any unfinished ceremony, while
		// theRecoveredMKs keeps the keys already recovered.
		theRecoveryPanel.removeAll();
		theProcess = null;
		theJobs.clear();
		showScreen(CHOOSE_CARDS);
	}

	/**
	 * Clears the fields and forgets the recovered keys.
	 */
	void resetAllText()
	{
		txtPwd1.setText("");
		txtPwd2.setText("");
		theFileField.setText("");
		theCardList.clearSelection();
		thePassphrase = null;
		theRecoveredMKs.clear();
	}

	void setRecoveryType(int t)
	{
		recoveryType = t;
	}

	void setTargetDataFortID(String dfid)
	{
		theTargetDFID = dfid;
	}

	/**
	 * Starts a new job for these master keys: the cards that can recover them are offered.
	 */
	void setTargetMasterKeyIDs(String[] mkids)
	{
		// Keys and cards are reset before loading, so a null or empty mkids array, or a failed
		// read, leaves an empty list and a count of 0.
		theTargetMKIDs = mkids;
		theRecoveredMKs.clear();
		theRCards = new RecoveryCard[0];
		int k = 0;
		try
		{
			if (mkids != null && mkids.length > 0)
			{
				theRCards = theUI.parent.getKeyCatalog().getRecoveryCardsGivenMKIDs(mkids);
				Secret[] secrets = theUI.parent.getKeyCatalog().getSecretsGivenMultipleMKIDs(mkids);
				if (secrets.length > 0)
				{
					// The count shown comes from the quorum of the first secret only.
					k = ConfigDBCruncher.getMinimumNumberOfTokens(secrets[0].getQuorum());
				}
			}
		}
		catch (BrilevelException e)
		{
			theUI.getAuditor().log(Level.WARNING, "Error reading the Recovery Cards.", e);
		}
		// A new model makes the list show the freshly loaded theRCards.
		theCardList.setModel(new RecoveryCardListModel(this));
		theCardsText.setText("\n  Select the " + k + " Recovery Cards you will present\n  and click 'Next'.\n");
	}

	/**
	 * @return the recovered master key as hex, null if it was not recovered
	 */
	String getMasterKeyGivenMKID(String mkid)
	{
		// Keys are stored upper-cased, so "ab12" and "AB12" find the same entry; a null mkid gives
		// null.
		return mkid == null ? null : (String)theRecoveredMKs.get(mkid.toUpperCase());
	}

	/**
	 * Next on the card choice: finds the master keys the chosen cards recover and starts the first recovery.
	 */
	void cardsChosen()
	{
		// Selected rows map straight to cards: a selection of {0, 2} picks theRCards[0] and
		// theRCards[2].
		int[] sel = theCardList.getSelectedIndices();
		RecoveryCard[] chosen = new RecoveryCard[sel.length];
		for (int i = 0; i < sel.length; i++)
		{
			chosen[i] = theRCards[sel[i]];
		}
		theJobs.clear();
		try
		{
			KeyCatalog kc = theUI.parent.getKeyCatalog();
			Object[] combos = null;
			// the config DB load stores the shares of a 2.0 DataFort (type 5) in the 2.0 tables, all others in the Crypto-1 ones
			long[] c = kc.getCombinationIDForRCIDs(chosen);
			if (c != null)
			{
				combos = new Object[c.length];
				for (int i = 0; i < c.length; i++) combos[i] = Long.valueOf(c[i]);
			}
			else
			{
				combos = kc.getCombinationIDForRCIDs_2_0(chosen);
			}
			// Without target MKIDs there are no secrets, so no jobs are built and the warning
			// below is shown.
			Secret[] secrets = (theTargetMKIDs == null || theTargetMKIDs.length == 0)
				? new Secret[0] : kc.getSecretsGivenMultipleMKIDs(theTargetMKIDs);
			ArrayList mkids = new ArrayList();
			for (int i = 0; combos != null && i < combos.length; i++)
			{
				long secretid = (combos[i] instanceof Long)
					? kc.getSecretIDGivenCombinationID(((Long)combos[i]).longValue())
					: kc.getSecretIDGivenCombinationID((String)combos[i]);
				for (int j = 0; j < secrets.length; j++)
				{
					// The mkids list allows one job per master key. If combinations A and B both
					// resolve to a secret holding key K, only (A, K) is queued.
					if (secrets[j].getSecretID() == secretid && !mkids.contains(secrets[j].getMasterKeyID()))
					{
						mkids.add(secrets[j].getMasterKeyID());
						theJobs.add(new Object[] { combos[i], secrets[j].getMasterKeyID() });
					}
				}
			}
		}
		catch (BrilevelException e)
		{
			theUI.getAuditor().log(Level.WARNING, "Error reading the recovery combinations.", e);
			// On a catalog error, any jobs already built are discarded, so the user gets the
			// warning instead of a partial run.
			theJobs.clear();
		}
		if (theJobs.isEmpty())
		{
			JOptionPane.showMessageDialog(this,
				"These Recovery Cards cannot recover the keys. Please select another set of cards.",
				LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return;
		}
		startNextRecovery();
	}

	private void startNextRecovery()
	{
		// Requires a non-empty queue; both callers check for this first.
		Object[] job = (Object[])theJobs.remove(0);
		theCurrentMKID = (String)job[1];
		KeyCatalog kc = theUI.parent.getKeyCatalog();
		// The overload is chosen by the kind of combination ID, as in cardsChosen.
		KeyCatalogRecoveryClient source = (job[0] instanceof Long)
			? new KeyCatalogRecoveryClient(kc, ((Long)job[0]).longValue(), theCurrentMKID)
			: new KeyCatalogRecoveryClient(kc, (String)job[0], theCurrentMKID);
		theRecoveryPanel.removeAll();
		showScreen(RECOVERING);
		theProcess = new MasterKeyRecoveryProcess(source, this);
		theRecoveryPanel.add(theProcess);
		validate();
	}

	/**
	 * MasterKeyRecoveryProcess is done: keep its master key, then the next key, the passphrase, or the master.
	 */
	public void finished()
	{
		// Callback from MasterKeyRecoveryProcess through MKRProcessUser; it stores the key under
		// the upper-cased MKID, then starts the next queued job if there is one.
		theRecoveredMKs.put(theCurrentMKID.toUpperCase(), theProcess.getMasterKey());
		if (!theJobs.isEmpty())
		{
			startNextRecovery();
			return;
		}
		if (!isSlave)
		{
			showScreen(PASSPHRASE);
			return;
		}
		// showFirstScreen leaves theRecoveredMKs intact, so the calling wizard can still read the
		// keys through getMasterKeyGivenMKID.
		int master = theCallingMaster;
		showFirstScreen();
		setVisible(false);
		if (master == CRYPT_WIZ)
		{
			theUI.theCryptKeyGenWiz.MKReady();
		}
		else if (master == KEYTRANS_WIZ)
		{
			theUI.theKeyTranslationWizard.MKReady();
		}
	}

	/**
	 * Next on the passphrase screen.
	 */
	void passphraseEntered()
	{
		String p1 = new String(txtPwd1.getPassword());
		// Length is checked before the match, so "abc" typed twice is rejected for being too
		// short.
		if (p1.length() < 8)
		{
			JOptionPane.showMessageDialog(null, "The passphrase should be at least 8 characters long.");
			return;
		}
		if (!p1.equals(new String(txtPwd2.getPassword())))
		{
			JOptionPane.showMessageDialog(null, "The passphrases are not identical. Please try again.");
			return;
		}
		thePassphrase = p1;
		// Once accepted, the passphrase lives only in thePassphrase; the fields are emptied.
		txtPwd1.setText("");
		txtPwd2.setText("");
		String name = "";
		try
		{
			if (theTargetDFID != null)
			{
				name = theUI.parent.getCDBCatalog().getDataFortGivenID(theTargetDFID).getName();
			}
		}
		catch (BrilevelException e)
		{
			theUI.getAuditor().log(Level.WARNING, "Error reading the DataFort.", e);
		}
		// The default path is the working directory plus the DataFort name, "_KeyArchive" and the
		// archive extension. With no DataFort ID or a failed read, the name part is empty.
		theFileField.setText(new File(System.getProperty("user.dir"), name + "_KeyArchive" + LTKMSystem.MKA_FILE_EXT).getPath());
		showScreen(CHOOSE_FILE);
	}

	/**
	 * Finish: writes the archive and records it for each master key.
	 */
	void finish()
	{
		// The archive is written first, and catalog records are added only if that succeeds. Only
		// keys that were recovered are recorded, which are the same keys the file contains.
		String fileName = theFileField.getText();
		try
		{
			writeKeyArchive(fileName);
			KeyCatalog kc = theUI.parent.getKeyCatalog();
			for (int i = 0; i < theTargetMKIDs.length; i++)
			{
				if (getMasterKeyGivenMKID(theTargetMKIDs[i]) != null)
				{
					// A new archive ID is drawn from the catalog for every recorded key.
					kc.insertKeyArchiveInfo(new KeyArchive(kc.getNextKeyArchiveID(), theTargetMKIDs[i],
						theTargetDFID, fileName, System.currentTimeMillis()));
				}
			}
		}
		catch (Exception e)
		{
			// BrilevelExceptions, such as a failed wrap, are not logged here. On any error the
			// wizard stays on the file screen so the user can retry.
			if (!(e instanceof BrilevelException)) { theUI.getAuditor().log(Level.WARNING, "Error writing the Recovery Key Archive.", e); }
			JOptionPane.showMessageDialog(this, "Error writing the Recovery Key Archive. Please try again.",
				LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// On success the main UI's archive tree is refreshed and the UI re-enabled, then the
		// wizard resets and forgets the keys and the passphrase.
		theUI.refreshTreeKeyArchives();
		theUI.setEnabled(true);
		showFirstScreen();
		resetAllText();
		setVisible(false);
	}

	/**
	 * Writes the .mka: a MasterKeyID and a Key element for each recovered master key, in the targets' order;
	 * the Key is the hex of the master key wrapped under the passphrase, with the ID and 4 attribute bytes.
	 */
	void writeKeyArchive(String fileName) throws Exception
	{
		// Builds the tree Brilevel > MasterKeyArchive (version 1.0) > one MasterKeyInfo per
		// recovered target key; keys that were not recovered are skipped.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Brilevel");
		doc.appendChild(root);
		Element archive = doc.createElement("MasterKeyArchive");
		archive.setAttribute("version", "1.0");
		root.appendChild(archive);
		// One wrapper, derived from the passphrase, serves every key in the archive.
		PBEKeyUtil wrapper = new PBEKeyUtil(thePassphrase);
		for (int i = 0; i < theTargetMKIDs.length; i++)
		{
			String mk = getMasterKeyGivenMKID(theTargetMKIDs[i]);
			if (mk == null)
			{
				continue;
			}
			// The MKID bytes and four zero bytes go into the wrap alongside the key; the output
			// buffer has the size of a wrapped key.
			byte[] id = BrilevelStringUtils.convertToBytes(theTargetMKIDs[i]);
			byte[] wrapped = new byte[KeyArchive.DCR_CRYPTO_1_WRAPPED_KEYSIZE];
			int len = wrapper.doKeyWrapWrapper(KeyCatalog.stringToByteArray(mk), id, new byte[4],
				KeyArchive.DCR_CRYPTO_1_KEYSIZE, id.length, 4, wrapped);
			// A result of -1 aborts the whole write before any file is produced.
			if (len == -1)
			{
				throw new BrilevelException("Error wrapping key: " + theTargetMKIDs[i]);
			}
			Element info = doc.createElement("MasterKeyInfo");
			Element mkid = doc.createElement("MasterKeyID");
			mkid.appendChild(doc.createTextNode(theTargetMKIDs[i]));
			Element key = doc.createElement("Key");
			// Only the first len bytes of the buffer are stringified into the Key element.
			key.appendChild(doc.createTextNode(KeyCatalog.stringify(Arrays.copyOf(wrapped, len))));
			info.appendChild(mkid);
			info.appendChild(key);
			archive.appendChild(info);
		}
		// The file is written only after every key has been wrapped.
		DOMUtil.writeXmlToFile(fileName, doc);
	}
}
