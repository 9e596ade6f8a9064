/*
 * Decrypts a local file or directory tree whose data files carry a 512-byte header, writing plain
 * copies under a chosen target directory, all driven from a two-page Swing window. The first page
 * takes the source and target paths and reads key IDs, version and flags from the source's file
 * headers. The second page is shown unless a key file is already set; it takes the key file and
 * its passphrase and picks the matching entries of that XML file. startDecryption then unwraps the
 * chosen keys with PBEKeyUtil and hands them to one of four operation methods, each of which runs
 * decryptTree; that method decrypts with AES-256-CTR and counts successes and failures in shared
 * counters. For a partially re-keyed source, .brilevel.rekey metadata supplies a second key, the
 * target R1R2 and a write buffer.
 */
package com.brilevel.ltkm;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.BrilevelFileMetadataParser;
import com.brilevel.util.BrilevelRekeyFileMetadataParser;
import com.brilevel.util.BrilevelStringUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;


/* This the main UI for SW Recovery, the "Decrypt a local file or Cryptainer" window.
 */

public class SWRecoveryWizard extends BrilevelJFrame {
	static  String DECRYPT_ENGINE_LIB  = new String( "libs/BrilevelDecryptEngine" );

	/**
	 * The two wizard pages; buildAndAttachUI adds both to one container, and the Next handler and
	 * resetScreen switch which one is visible.
	 */
	BrilevelJPanel                 firstPanel;
	BrilevelJPanel                 secondPanel;

	/**
	 * Page size in pixels. The bordered body takes 215-38 = 177 pixels and the button strip
	 * 215-177 = 38, so together they fill the page height.
	 */
	public static final int     DCR_PANEL_WIDTH = 370;
	public static final int     DCR_PANEL_HEIGTH = 215;
	public static final int     DCR_TEXT_HEIGHT = 20;
    /**
     * Owning window; main passes null, and resetScreen, doProcessing and the key-file-set flow
     * test it before calling into it.
     */
    LTKMUI						theUI;

	/**
	 * Input fields; their text is copied into theSource, theTarget, theCKFile and thePassphrase
	 * only when a page's button is pressed.
	 */
	private BrilevelJTextField		sourceText;
	private BrilevelJTextField		targetText;
	private BrilevelJTextField		ckfileText;
	private BrilevelJPasswordField	pwdText;
	
	/**
	 * Read from the source's first data file header by processAndValidateSource, forced to false
	 * for a partial re-key, and passed on to the operation methods.
	 */
	private boolean 			isFilenameEnc;

	/**
	 * Snapshot of the field values taken by the button handlers; the validators and
	 * startDecryption read these, not the fields.
	 */
	private String				theSource;
	private String				theTarget;
	private String				theCKFile;
	private String				thePassphrase;
	/**
	 * First page's button; resetScreen labels it "Start Decryption" when a key file is already
	 * set, because the page then decrypts without the second step.
	 */
	private BrilevelJButton		theButton;

// theCKIDs holds the Cryptainer Key IDs of the source; a partially re-keyed
// source uses two of them, a normal Cryptainer a single one.
	private String theMKID;	
	private String theCKIDs[];
// Format version of the source data.
	private int theVersion;

	
	/**
	 * Decrypts one file with a single key into target/<source name>, e.g. source /in/a.dat and
	 * target /out produce /out/a.dat. Only the paths and the key reach decryptTree. Synchronized
	 * on the wizard, so the four operation methods never overlap on one instance.
	 */
	public synchronized void singleFileOperation			(String theSource , String theTarget , boolean encryptFileNames ,
																   boolean isAES	, boolean is256 , String key        , int   version)
	{
		decryptTree(new File(theSource), new File(theTarget, new File(theSource).getName()), key, null, null, null, 0, 0, null);
		completed();
	}

	/**
	 * Partial re-key of one file: key is the key matched to the file's own CKID and key2 the one
	 * matched to the re-key target CKID (see startDecryption). The file's own absolute path is
	 * passed as the partial file, so decryptTree uses its three-range branch only if the header
	 * also marks it volatile.
	 */
	public synchronized void singleFileOperation2		(String theSource , String theTarget , boolean encryptFileNames ,
																   boolean isAES	, boolean is256 , String key , String key2 , 
																   byte[] r1r2 , byte[] writeBuffer , byte[] initialEncryptBuffer , 
																   long offset , int len, int    version)
	{
		decryptTree(new File(theSource), new File(theTarget, new File(theSource).getName()), key, key2, r1r2, writeBuffer, offset, len,
			new File(theSource).getAbsolutePath());
		completed();
	}

	/**
	 * Directory form of singleFileOperation: the tree is rebuilt under target/<source dir name>,
	 * leaving out the .brilevel and .brilevel.rekey entries.
	 */
	public synchronized void dirOperation				(String theSource , String theTarget , boolean encryptFileNames ,
																   boolean isAES	, boolean is256 , String key  , int version)
	{
		decryptTree(new File(theSource), new File(theTarget, new File(theSource).getName()), key, null, null, null, 0, 0, null);
		completed();
	}

	/**
	 * Directory form of the partial re-key; filein names the single volatile file and is made
	 * absolute so it can match the absolute paths decryptTree meets while recursing.
	 */
	public synchronized void dirOperation2				(String theSource , String theTarget , boolean encryptFileNames ,
																   boolean isAES	, boolean is256 , String key , String key2 , 
																   byte[] r1r2 , byte[] writeBuffer , byte[] initialEncryptBuffer ,
																   long offset , int len, String filein, int    version)
	{
		decryptTree(new File(theSource), new File(theTarget, new File(theSource).getName()), key, key2, r1r2, writeBuffer, offset, len,
			new File(filein).getAbsolutePath());
		completed();
	}

	/**
	 * The decrypt engine. The data after the 512-byte header is AES-256-CTR with
	 * key = CK[0..32) and IV = R1R2[0..16) of the header. In a partial re-key,
	 * files whose header R1R2 is the target's (r1r2) are under key2; the
	 * partially re-keyed file (partialFile, marked volatile in its header)
	 * holds [0,offset) under key2, its chunk
	 * [offset,offset+len) under key in the write buffer, and the rest under key.
	 */
	private void decryptTree(File src, File dst, String key, String key2, byte[] r1r2, byte[] buffer, long offset, int len, String partialFile)
	{
		// Directories recurse; each file gets its own streams and its own catch, so one file's
		// failure does not stop the rest of the tree.
		if (src.isDirectory()) {
			// mkdirs also creates any missing parents, so a nested target is built the first time
			// it is visited.
			dst.mkdirs();
			String children[] = src.list();
			for (int i=0; i<children.length; i++) {
				// Metadata entries are neither decrypted nor copied into the output tree.
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					decryptTree(new File(src, children[i]), new File(dst, children[i]), key, key2, r1r2, buffer, offset, len, partialFile);
				}
			}
			return;
		}
		// The output file is opened before the header is parsed, so a file that fails to parse or
		// decrypt still leaves a dst file, possibly empty, and is counted through signalError.
		try (java.io.InputStream in = new FileInputStream(src); java.io.OutputStream out = new FileOutputStream(dst)) {
			BrilevelFileMetadataParser meta = new BrilevelFileMetadataParser(src.getAbsolutePath());
			// The header's R1R2 seeds the counter for this file's data.
			byte[] iv = meta.getR1R2();
			// Data starts right after the fixed 512-byte header; skipNBytes throws EOFException on
			// a shorter file, which lands in the catch below.
			in.skipNBytes(512);
			// Both tests are required: the path picks the one file named by the re-key search, and
			// the volatile flag in its header must also be set.
			if (src.getAbsolutePath().equals(partialFile) && meta.isFileVolatile()) {
				// The first offset bytes use key2 and the re-key target R1R2 instead of this
				// header's IV, so they are a separate keystream starting at counter 0.
				copyDecrypted(in, out, ctrCipherAt(key2, r1r2, 0), offset);
				// The chunk at [offset, offset+len) is taken from the write buffer in the re-key
				// metadata and decrypted with key at position offset; e.g. offset 4096 gives
				// counter R1R2+256 with nothing left to skip inside the block.
				out.write(ctrCipherAt(key, iv, offset).doFinal(buffer, 0, len));
				// The on-disk bytes of that chunk are passed over because the buffer copy stands
				// in their place in the output.
				in.skipNBytes(len);
				// The rest continues the same keystream from offset+len to the end of the input.
				copyDecrypted(in, out, ctrCipherAt(key, iv, offset + len), Long.MAX_VALUE);
			}
			else if (key2 != null && java.util.Arrays.equals(iv, r1r2)) {
				// Files whose header R1R2 equals the target R1R2 from the re-key metadata are
				// decrypted whole with key2 from counter 0; key2 is null outside the partial flow,
				// which keeps this branch off there.
				copyDecrypted(in, out, ctrCipherAt(key2, iv, 0), Long.MAX_VALUE);
			}
			else {
				// Every other file uses key; on the non-partial path this is each file.
				copyDecrypted(in, out, ctrCipherAt(key, iv, 0), Long.MAX_VALUE);
			}
			// Counted only after the whole file was written without an exception.
			numOfFilesDecrypted(1);
		}
		catch (Exception e) {
			// Every failure maps to code 1; startDecryption checks the resulting count after the
			// walk.
			signalError(1);
		}
	}

	// AES-256-CTR positioned at byte pos of the data.
	private static javax.crypto.Cipher ctrCipherAt(String key, byte[] r1r2, long pos) throws Exception
	{
		// Counter block = R1R2 read as an unsigned 128-bit big-endian number plus the whole blocks
		// before pos; copyOf pads a short R1R2 with zero bytes and drops bytes past 16. Example:
		// pos 100 adds 100/16 = 6 to the counter and leaves 100%16 = 4 bytes to skip.
		byte[] c = new java.math.BigInteger(1, java.util.Arrays.copyOf(r1r2, 16)).add(java.math.BigInteger.valueOf(pos / 16)).toByteArray();
		byte[] iv = new byte[16];
		// BigInteger.toByteArray is minimal and signed, so it can be shorter than 16 bytes or 17
		// with a leading sign byte; the copy right-aligns it into 16 bytes and keeps only the low
		// 16, so a counter past 2^128 wraps to its low bits.
		System.arraycopy(c, Math.max(0, c.length - 16), iv, Math.max(0, 16 - c.length), Math.min(16, c.length));
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
		// Only the first 32 bytes of the key bytes form the AES-256 key; fewer than 32 bytes makes
		// SecretKeySpec throw IllegalArgumentException, which the caller's catch counts as a
		// failed file.
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(KeyCatalog.stringToByteArray(key), 0, 32, "AES"),
			new javax.crypto.spec.IvParameterSpec(iv));
		// Feeding pos%16 dummy bytes moves the keystream forward inside the current block, and
		// that output is thrown away; in the example above 4 bytes are consumed, so the next byte
		// decrypted is data byte 100. A multiple of 16 gives an empty update.
		cipher.update(new byte[(int)(pos % 16)]);
		return cipher;
	}

	/**
	 * Streams at most max bytes through the cipher, with Long.MAX_VALUE meaning until end of
	 * input. CTR needs no padding, so update returns output for all input and no doFinal is
	 * called.
	 */
	private static void copyDecrypted(java.io.InputStream in, java.io.OutputStream out, javax.crypto.Cipher cipher, long max) throws Exception
	{
		byte[] buf = new byte[65536];
		int n;
		// Each read asks for no more than what remains of max, so a bounded copy never consumes
		// input past its range, which the partial branch depends on before it skips the buffered
		// chunk. read returns -1 at end of input; an input shorter than max just ends the copy
		// early without an error.
		while (max > 0 && (n = in.read(buf, 0, (int)Math.min(buf.length, max))) > 0) {
			out.write(cipher.update(buf, 0, n));
			max -= n;
		}
	}

	/**
	 * Self-test of the key hierarchy: a key survives PBEKeyUtil's wrap and
	 * unwrap, and the unwrapped domain key decrypts a Crypto-1 cryptainer key
	 * (the vector of KeyTranslationWizard.testKeyUpgrade_16To20S).
	 */
	public static boolean testKeyHierarchy	()
	{
		// Starts from KeyTranslationWizard.PLAIN_GLOBAL_DOMAINKEY, wraps it with PBEKeyUtil's
		// default passphrase and the ID bytes, then unwraps the result into a 64-byte buffer.
		byte[] dk = KeyCatalog.stringToByteArray(KeyTranslationWizard.PLAIN_GLOBAL_DOMAINKEY);
		byte[] id = "02000000706629B042FE63430F2C65F51CFE2484".getBytes();
		byte[] wrapped = new byte[140], unwrapped = new byte[64], ck = new byte[64];
		PBEKeyUtil pbe = new PBEKeyUtil(PBEKeyUtil.DEFAULT_PWD);
		// A return of -1 from either the wrap or the unwrap fails the test at once; the 4 passed
		// to both calls goes with the 4-byte zero array handed to the wrap.
		if (-1 == pbe.doKeyWrapWrapper(dk, id, new byte[4], 64, id.length, 4, wrapped) ||
			-1 == pbe.doKeyUnwrapWrapper(wrapped, id.length, 4, unwrapped, 64)) {
			return false;
		}
		// The unwrapped key then decrypts a fixed wrapped cryptainer key through
		// ConfigDBReader.getDecryptedKey; the test passes only if that call succeeds and the
		// result starts with the expected prefix.
		return ConfigDBReader.getDecryptedKey(KeyCatalog.stringify(unwrapped), KeyCatalog.stringToByteArray(
				"29b3114e3c360ef5693a3ca95684be0e329da28ff76e1803d6c9f8d53d1128c3" +
				"2d829342083641d51481144c0bed5f8e00000000000000000000000000000000"), ck) &&
			KeyCatalog.stringify(ck).startsWith("66f5212b65fad4793c4c262319e8dff60b169e21bcefc7b64df7388776022fce");
	}

	/**
	 * Self-test of the data cipher, AES-256-CTR with key = CK[0..32) and
	 * IV = R1R2[0..16): NIST SP 800-38A F.5.5 (CTR-AES256), encrypted and
	 * decrypted back.
	 */
	public static boolean testKeyEncryption	()
	{
		// Encrypts one block with fixed key and IV, checks the ciphertext, then decrypts it back
		// and checks the round trip. Any exception, a missing AES/CTR provider included, yields
		// false.
		try {
			javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(KeyCatalog.stringToByteArray(
				"603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4"), "AES");
			javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(
				KeyCatalog.stringToByteArray("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff"));
			byte[] plain = KeyCatalog.stringToByteArray("6bc1bee22e409f96e93d7e117393172a");
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
			byte[] enc = cipher.doFinal(plain);
			// Re-initialising resets the counter to the IV, so decryption uses the same keystream
			// block that encryption used.
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
			return KeyCatalog.stringify(enc).equals("601ec313775789a5b7a7f504bbf3d228") &&
				java.util.Arrays.equals(plain, cipher.doFinal(enc));
		}
		catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Constructor. Creates the software recovery window
	 */
	public SWRecoveryWizard (LTKMUI theUI)
	{
	 	// Builds both pages up front; pack sizes the frame from their fixed preferred sizes, after
	 	// which resizing is turned off.
	 	super (LTKMUI.TITLE_STRING);
	 	this.theUI = theUI;
	 	// Both flags start false, so Next leads to the key-file page.
	 	this.isCKFileSet=false;
		this.isPartial = false;
	 	
	 	// SWRecoveryWizardClosure receives this window's window events, including closing.
	 	addWindowListener (new SWRecoveryWizardClosure(this));

		buildAndAttachUI();
		pack();
		setResizable(false);
	}
	
	/**
	 *	Builds the interface
	 */
	public void buildAndAttachUI()
	{
		// Both pages are stacked in one container and only one is visible at a time. Each input
		// row is a label above a text field and Browse button, spaced with fixed-size filler
		// panels.
		BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel();											
		firstPanel = new BrilevelJPanel();
		firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.Y_AXIS));
		firstPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		firstPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		firstPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		firstPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);			
		
		BrilevelJPanel firstRaisedEnclosedPanel = new BrilevelJPanel();	
		firstRaisedEnclosedPanel.setLayout(new BoxLayout(firstRaisedEnclosedPanel, BoxLayout.Y_AXIS));
		firstRaisedEnclosedPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		// 215-38 = 177 pixels for the bordered body of the page.
		firstRaisedEnclosedPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH ,DCR_PANEL_HEIGTH-38));
		firstRaisedEnclosedPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-38));
		firstRaisedEnclosedPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

		// Fixed 40-pixel gap above the first input row.
		BrilevelJPanel topSpaceTaker = new BrilevelJPanel();
		topSpaceTaker.setBackground(BrilevelDefines.DCR_BACKGROUND);
		topSpaceTaker.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		topSpaceTaker.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,40));
		topSpaceTaker.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		firstRaisedEnclosedPanel.add(topSpaceTaker);
		
	/********************************************************************/		
	/* Locate directory or file to decrypt                              */
	/********************************************************************/	
		
		BrilevelJPanel sourcePanel = new BrilevelJPanel();
		sourcePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		sourcePanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		sourcePanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		sourcePanel.setLayout(new BoxLayout(sourcePanel, BoxLayout.Y_AXIS));
		
      BrilevelJPanel  sourceInstrPanel = new BrilevelJPanel();
      sourceInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
      sourceInstrPanel.setLayout (new BorderLayout());
	 	BrilevelJLabel  sourceLabel  = new BrilevelJLabel();
	  
	 	sourceLabel.setBackground (BrilevelDefines.DCR_BACKGROUND);
	 	sourceLabel.setText("               Locate directory or file to decrypt: ");	
      sourceInstrPanel.add (sourceLabel, BorderLayout.WEST);

      BrilevelJPanel sourceBrowsePanel = new BrilevelJPanel();
      sourceBrowsePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel sourceFiller2 = new BrilevelJPanel();			
		sourceFiller2.setPreferredSize(new Dimension (45,10));
		sourceFiller2.setMinimumSize(new Dimension (45,10));
		sourceFiller2.setMaximumSize(new Dimension (45,10));
      sourceFiller2.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel sourceFiller3 = new BrilevelJPanel();			
		sourceFiller3.setPreferredSize(new Dimension (10,10));
		sourceFiller3.setMinimumSize(new Dimension (10,10));
		sourceFiller3.setMaximumSize(new Dimension (10,10));
      sourceFiller3.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel sourceFiller4 = new BrilevelJPanel();			
		sourceFiller4.setPreferredSize(new Dimension (30,10));
		sourceFiller4.setMinimumSize(new Dimension (30,10));
      sourceFiller4.setBackground (BrilevelDefines.DCR_BACKGROUND);
      
      sourceBrowsePanel.setPreferredSize(new Dimension (DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
		sourceBrowsePanel.setLayout(new BoxLayout(sourceBrowsePanel, BoxLayout.X_AXIS));

		sourceText = new BrilevelJTextField();
		sourceText.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
		sourceText.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));

		BrilevelJButton sourceButton = new BrilevelJButton("Browse...");
	  
	 	sourceButton.addActionListener (new ActionListener() {
	 		public void actionPerformed (ActionEvent e) {
	 			JFileChooser chooser = new JFileChooser();
		 		chooser.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
		 			// Opens in the parent of the current entry so the entry itself is listed for
		 			// selection; with an empty field the chooser keeps its default directory.
		 			if (! sourceText.getText().equals(new String(""))) {
							chooser.setCurrentDirectory (new File(sourceText.getText()).getParentFile());
						}
			  		// With a null parent the dialog is not tied to this frame; the field changes
			  		// only when the user approves a choice.
			  		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
	    		  		sourceText.setText(chooser.getSelectedFile().getPath());
		  	} 
	    });
		sourceBrowsePanel.add(sourceFiller2);
		sourceBrowsePanel.add(sourceText);
		sourceBrowsePanel.add(sourceFiller3);
		sourceBrowsePanel.add(sourceButton);
		sourceBrowsePanel.add(sourceFiller4);
		
		sourcePanel.add(sourceInstrPanel);
		sourcePanel.add(sourceBrowsePanel);
		firstRaisedEnclosedPanel.add(sourcePanel);

		BrilevelJPanel topSpaceTaker2 = new BrilevelJPanel();
		topSpaceTaker2.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,30));
		topSpaceTaker2.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,30));
		topSpaceTaker2.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,30));
		topSpaceTaker2.setBackground(BrilevelDefines.DCR_BACKGROUND);
		// Empty panel used as a spacer, 370/9 = 41 pixels wide.
		BrilevelJPanel leftLabel = new BrilevelJPanel();	
		leftLabel.setBackground(BrilevelDefines.DCR_BACKGROUND);		
		topSpaceTaker2.setLayout(new BoxLayout(topSpaceTaker2, BoxLayout.X_AXIS));
		topSpaceTaker2.setBackground(BrilevelDefines.DCR_BACKGROUND);
		leftLabel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH/9,30));
		leftLabel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH/9,30));
		leftLabel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH/9,30));	
		leftLabel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		topSpaceTaker2.add(leftLabel);
		firstRaisedEnclosedPanel.add(topSpaceTaker2);

      BrilevelJPanel targetFiller2 = new BrilevelJPanel();			
		targetFiller2.setPreferredSize(new Dimension (45,10));
		targetFiller2.setMinimumSize(new Dimension (45,10));
		targetFiller2.setMaximumSize(new Dimension (45,10));
      targetFiller2.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel targetFiller3 = new BrilevelJPanel();			
		targetFiller3.setPreferredSize(new Dimension (10,10));
		targetFiller3.setMinimumSize(new Dimension (10,10));
		targetFiller3.setMaximumSize(new Dimension (10,10));
      targetFiller3.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel targetFiller4 = new BrilevelJPanel();			
		targetFiller4.setPreferredSize(new Dimension (30,10));
		targetFiller4.setMinimumSize(new Dimension (30,10));
      targetFiller4.setBackground (BrilevelDefines.DCR_BACKGROUND);


	/********************************************************************/		
	/* Locate directory where decrypted data will be stored             */
	/********************************************************************/	
	
		BrilevelJPanel targetPanel = new BrilevelJPanel();
		targetPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		targetPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		targetPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		targetPanel.setLayout(new BoxLayout(targetPanel, BoxLayout.Y_AXIS));
		
		BrilevelJPanel targetInstrPanel = new BrilevelJPanel();
	 	targetInstrPanel.setLayout(new BorderLayout());
	 	targetInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
	 	BrilevelJLabel targetLabel = new BrilevelJLabel();
	 	targetLabel.setText("               Locate directory where decrypted data will be stored: ");
		targetInstrPanel.add(targetLabel, BorderLayout.WEST);

		BrilevelJPanel targetBrowsePanel = new BrilevelJPanel();
		targetBrowsePanel.setPreferredSize(new Dimension (DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
		targetBrowsePanel.setLayout(new BoxLayout(targetBrowsePanel, BoxLayout.X_AXIS));
	 	targetBrowsePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
		targetText = new BrilevelJTextField();
	 	targetText.setPreferredSize (new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
	 	targetText.setMaximumSize (new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
      
      BrilevelJButton targetButton = new BrilevelJButton("Browse...");
		targetButton.addActionListener (new ActionListener() { 
			public void actionPerformed (ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
	  			// Only directories can be chosen as the target, and the chooser opens inside the
	  			// typed directory.
	  			chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
	  			if (! targetText.getText().equals(new String(""))) {
						chooser.setCurrentDirectory (new File(targetText.getText()));
	 				}
	  		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
	    	  targetText.setText(chooser.getSelectedFile().getPath());
		  }
	    });
		targetBrowsePanel.add(targetFiller2);
		targetBrowsePanel.add(targetText);
		targetBrowsePanel.add(targetFiller3);
		targetBrowsePanel.add(targetButton);
		targetBrowsePanel.add(targetFiller4);
		targetPanel.add(targetInstrPanel);	
		targetPanel.add(targetBrowsePanel);	
		firstRaisedEnclosedPanel.add(targetPanel);
																		
		BrilevelJPanel theBottomPanel = new BrilevelJPanel();
		theBottomPanel.setLayout(new BoxLayout(theBottomPanel, BoxLayout.X_AXIS));
		// 215-177 = 38 pixels for the button strip, matching the body height above.
		theBottomPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-177));
		theBottomPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-177));			
		theBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		BrilevelJPanel filler4 = new BrilevelJPanel();
		filler4.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,10));
		filler4.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theBottomPanel.add(filler4);

		theButton = new BrilevelJButton("Next");
		theBottomPanel.add(theButton);
		theButton.addActionListener (new ActionListener() { 
				public void actionPerformed (ActionEvent e){
				
				// Paths are read on each press, so the validators below always see the current
				// text.
				theSource = sourceText.getText();
				theTarget = targetText.getText();
				
				// Source validation runs first and fills theCKIDs, theMKID, theVersion and
				// isFilenameEnc for later steps; each failing validator shows its own dialog and
				// the page stays open.
				if (false == processAndValidateSource())
					return;
				if (false == processAndValidateTarget())
					return;
			
				// Without a key file the user moves to the second page; with one, keys are chosen
				// here by position instead of by CKID matching.
				if (!isCKFileSet) {
					firstPanel.setVisible(false);
					secondPanel.setVisible(true);
				}
				else {
// Key file already set: use its first key, or its first two keys for a partial re-key.
                                	if (isPartial) {
                              			theIndices = new int[2];
                              			theIndices[0] = 0;
					  			theIndices[1] = 1;
                      			}
                            else {
                              	   	theIndices = new int[1]; 
                              		theIndices[0] = 0;
                          	}
// No passphrase is entered on this path, so PBEKeyUtil's default one is used.
                            thePassphrase =  PBEKeyUtil.DEFAULT_PWD;;
					// This path depends on theDocument already holding the key file, because
					// startDecryption reads Key and CryptainerKeyID elements from it at these
					// fixed positions.
					doProcessing();
				}
			}
	    });
		firstPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		firstPanel.add(firstRaisedEnclosedPanel);
		firstPanel.add(theBottomPanel);
		firstPanel.setVisible(true);

		/*****************************************************************************/	
		/*END - Locate directory or file to decrypt										  													*/
		/*****************************************************************************/

		/*****************************************************************************/ 
		/* BEGIN - Enter the passphrase for the Cryptainer Key File									 */
		/* Locate Cryptainer File																																 */
		/*****************************************************************************/ 

		secondPanel = new BrilevelJPanel();
		secondPanel.setLayout(new BoxLayout(secondPanel, BoxLayout.Y_AXIS));
		secondPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		secondPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		secondPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH));
		secondPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);			
		
		BrilevelJPanel secondRaisedEnclosedPanel = new BrilevelJPanel();	
		secondRaisedEnclosedPanel.setLayout(new BoxLayout(secondRaisedEnclosedPanel, BoxLayout.Y_AXIS));
		secondRaisedEnclosedPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		secondRaisedEnclosedPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH ,DCR_PANEL_HEIGTH-38));
		secondRaisedEnclosedPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-38));
		secondRaisedEnclosedPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

		BrilevelJPanel top2SpaceTaker = new BrilevelJPanel();
		top2SpaceTaker.setBackground(BrilevelDefines.DCR_BACKGROUND);
		top2SpaceTaker.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		top2SpaceTaker.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,40));
		top2SpaceTaker.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		secondRaisedEnclosedPanel.add(top2SpaceTaker);

		BrilevelJPanel the2BottomPanel = new BrilevelJPanel();
		the2BottomPanel.setLayout(new BoxLayout(the2BottomPanel, BoxLayout.X_AXIS));
		the2BottomPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-177));
		the2BottomPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-177));			
		the2BottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
	
		BrilevelJPanel filler24 = new BrilevelJPanel();
		filler24.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,10));
		filler24.setBackground(BrilevelDefines.DCR_BACKGROUND);
		the2BottomPanel.add(filler24);

		BrilevelJButton the2Button = new BrilevelJButton("Start Decryption");
		the2BottomPanel.add(the2Button);
		the2Button.addActionListener (new ActionListener() {
				public void actionPerformed (ActionEvent e){
				
				theCKFile = ckfileText.getText();
				// The passphrase is copied out and the field cleared before any check, so each
				// failed attempt needs the passphrase typed again.
				thePassphrase = new String(pwdText.getPassword());
				pwdText.setText("");

				// Parses the key file into theDocument and sets theIndices; the passphrase itself
				// is only tested when startDecryption unwraps the keys.
				if (false == processAndValidateCKFile())
					return;

				doProcessing();
		 	}
	    });		

		secondPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		secondPanel.add(secondRaisedEnclosedPanel);
		secondPanel.add(the2BottomPanel);
		secondPanel.setVisible(true);

		/*****************************************************************************/
		/*BEGIN - Locate Cryptainer File																					*/
		/*****************************************************************************/	

		BrilevelJPanel ckfilePanel = new BrilevelJPanel();
		ckfilePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		ckfilePanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		ckfilePanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		ckfilePanel.setLayout(new BoxLayout(ckfilePanel, BoxLayout.Y_AXIS));

		BrilevelJPanel ckfileInstrPanel = new BrilevelJPanel();
 		ckfileInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
 		ckfileInstrPanel.setLayout(new BorderLayout());

      BrilevelJLabel ckfileLabel  = new BrilevelJLabel();
      
 		ckfileLabel.setBackground (BrilevelDefines.DCR_BACKGROUND);
 		ckfileLabel.setText("               Locate Cryptainer Key File: ");	
 		ckfileInstrPanel.add(ckfileLabel, BorderLayout.WEST);

 		BrilevelJPanel ckfileBrowsePanel = new BrilevelJPanel();
 		ckfileBrowsePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
 		
 		BrilevelJPanel ckfileFiller2 = new BrilevelJPanel();			
 		ckfileFiller2.setPreferredSize(new Dimension (45,10));
 		ckfileFiller2.setMinimumSize(new Dimension (45,10));
      ckfileFiller2.setMaximumSize(new Dimension (45,10));

      ckfileFiller2.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel ckfileFiller3 = new BrilevelJPanel();			
 		ckfileFiller3.setPreferredSize(new Dimension (10,10));
 		ckfileFiller3.setMinimumSize(new Dimension (10,10));
      ckfileFiller3.setMaximumSize(new Dimension (10,10));
      ckfileFiller3.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel ckfileFiller4 = new BrilevelJPanel();			
 		ckfileFiller4.setPreferredSize(new Dimension (30,10));
 		ckfileFiller4.setMinimumSize(new Dimension (30,10));
      ckfileFiller4.setBackground (BrilevelDefines.DCR_BACKGROUND);
      

      ckfileBrowsePanel.setPreferredSize(new Dimension (DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
 		ckfileBrowsePanel.setLayout(new BoxLayout(ckfileBrowsePanel, BoxLayout.X_AXIS));   
      

		ckfileText = new BrilevelJTextField();
 		ckfileText.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
 		ckfileText.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));

      
      BrilevelJButton ckfileButton = new BrilevelJButton("Browse...");
 		ckfileButton.addActionListener (new ActionListener() {
 			public void actionPerformed (ActionEvent e) {
 				JFileChooser chooser = new JFileChooser();
 	  			chooser.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
 	  			// Adds a filter for the key file extension; FILES_AND_DIRECTORIES still lets a
 	  			// directory be chosen, which then fails to parse in processCKFile.
 	  			chooser.addChoosableFileFilter(new LTKMFileFilter(LTKMSystem.CKF_FILE_EXT));

 	  			if (! ckfileText.getText().equals(new String(""))) {
 						chooser.setCurrentDirectory (new File(ckfileText.getText()));
 	 				}
 	  			if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
 	    			ckfileText.setText(chooser.getSelectedFile().getPath());
 			}
      });

 		ckfileBrowsePanel.add(ckfileFiller2);
		ckfileBrowsePanel.add(ckfileText);
		ckfileBrowsePanel.add(ckfileFiller3);
		ckfileBrowsePanel.add(ckfileButton);
		ckfileBrowsePanel.add(ckfileFiller4);
		ckfilePanel.add(ckfileInstrPanel);
		ckfilePanel.add(ckfileBrowsePanel);
		secondRaisedEnclosedPanel.add(ckfilePanel);
		
	/********************************************************************/			
	/*BEGIN- Enter the passphrase for the Cryptainer Key File           */		
	/********************************************************************/

		BrilevelJPanel top2SpaceTaker2 = new BrilevelJPanel();
 		top2SpaceTaker2.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,30));
 		top2SpaceTaker2.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,30));
 		top2SpaceTaker2.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,30));
  	  	top2SpaceTaker2.setBackground(BrilevelDefines.DCR_BACKGROUND);
		secondRaisedEnclosedPanel.add(top2SpaceTaker2); 				


      BrilevelJPanel pwdFiller2 = new BrilevelJPanel();			
      pwdFiller2.setPreferredSize(new Dimension (45,10));
      pwdFiller2.setMinimumSize(new Dimension (45,10));
      pwdFiller2.setMaximumSize(new Dimension (45,10));
      pwdFiller2.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel pwdFiller3 = new BrilevelJPanel();			
      pwdFiller3.setPreferredSize(new Dimension (10,10));
      pwdFiller3.setMinimumSize(new Dimension (10,10));
      pwdFiller3.setMaximumSize(new Dimension (10,10));
      pwdFiller3.setBackground (BrilevelDefines.DCR_BACKGROUND);

      BrilevelJPanel pwdFiller4 = new BrilevelJPanel();			
      pwdFiller4.setPreferredSize(new Dimension (30,10));
      pwdFiller4.setMinimumSize(new Dimension (30,10));
      pwdFiller4.setBackground (BrilevelDefines.DCR_BACKGROUND);
 		

 		BrilevelJPanel pwdPanel = new BrilevelJPanel();
 		pwdPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		pwdPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,40));
		pwdPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,40));
		pwdPanel.setLayout(new BoxLayout(pwdPanel, BoxLayout.Y_AXIS));

      BrilevelJPanel pwdInstrPanel = new BrilevelJPanel();
 		pwdInstrPanel.setLayout(new BorderLayout());
 		pwdInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
   	
   	BrilevelJLabel pwdLabel = new BrilevelJLabel();
 		pwdLabel.setText("               Enter the passphrase for the Cryptainer Key File: ");
 		pwdInstrPanel.add(pwdLabel, BorderLayout.WEST);
		         
      BrilevelJPanel pwdBrowsePanel = new BrilevelJPanel();
      pwdBrowsePanel.setPreferredSize(new Dimension (DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
 		pwdBrowsePanel.setLayout(new BoxLayout(pwdBrowsePanel, BoxLayout.X_AXIS)); 
 		pwdBrowsePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
   	
		pwdText = new BrilevelJPasswordField();
 		pwdText.setPreferredSize (new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));
 		pwdText.setMaximumSize (new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT));

 		pwdBrowsePanel.add(pwdFiller2);
		pwdBrowsePanel.add(pwdText);
		pwdBrowsePanel.add(pwdFiller3);
		pwdBrowsePanel.add(pwdFiller4);
		pwdPanel.add(pwdInstrPanel);	
		pwdPanel.add(pwdBrowsePanel);	
		secondRaisedEnclosedPanel.add(pwdPanel);
		// The second page is hidden only after its rows are added, so the first page is the one
		// visible when the window opens.
		secondPanel.setVisible(false);
		// Both pages go into the same container; the visibility toggles decide which one is shown.
		wincloser.add(firstPanel);
		wincloser.add(secondPanel);
		getContentPane().add(wincloser);															 																																																							
	} 
	
	/** 
	 *Returns the wizard to the first page. It also resets the LTKM Wizard
	 */
	public void resetScreen()
	{
		// Returns to the first page without clearing the text fields, so answering Yes to another
		// decryption keeps the paths. Also resets the owner's key generation wizard when present,
		// and drops theIndices so old key positions are not reused.
		firstPanel.setVisible(true);
		secondPanel.setVisible(false);
		if ((null!=theUI) && (null!=theUI.theCryptKeyGenWiz)){
			theUI.theCryptKeyGenWiz.resetScreen();
		}
		if (isCKFileSet){
			// With a key file set the first page decrypts directly, so its button is labelled for
			// that.
			theButton.setText("Start Decryption");
		} else {
			theButton.setText("Next");
		}
		theIndices = null;
	}

	
	/** 
	 *Resets the text feilds
	 */
	public void resetAllText()
	{
		// Clears every field, passphrase included; doProcessing calls it when the user ends the
		// session.
		sourceText.setText("");
		targetText.setText("");
		ckfileText.setText("");
		pwdText.setText("");
	}
	

	/** 
	 * If the decryption succeeds, it asks if the user would like to decrypt another
	 */
	public void doProcessing()
	{
		// On failure startDecryption has already shown a dialog; only the wait cursor is undone,
		// and the pages stay as they are for a retry.
		if (!startDecryption()) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		String nextPrompt = new String ("File(s) have been successfully decrypted. Would you like to decrypt another file/Cryptainer?");

		// The confirm dialog is parented to a new, untitled frame rather than to this window.
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog (new BrilevelJFrame(""), nextPrompt, LTKMUI.TITLE_STRING, 
							JOptionPane.YES_NO_OPTION)) {
			// Yes keeps the paths and the key-file state for the next run.
			this.resetScreen();
		} else {
		// No re-enables the owner, hides this window and clears the key-file and partial flags, so
		// the next opening starts with the full two-page flow.
		if (null!=theUI){
			theUI.setEnabled(true);
		}
			this.setVisible(false);
			isCKFileSet = false;
			isPartial = false;
			resetScreen();
			resetAllText();
			if (null!=theUI){
				// ConfigDBReader.nativeChDir is given the owner's start directory once the session
				// ends.
				ConfigDBReader.nativeChDir (theUI.parent.getStartDir());
			}
		}
	}

	/** 
	 *  Validates the first path to make sure that it is a file or directory to decrypt
	 */
	public boolean processAndValidateSource () {
		// Make sure that it is valid

		if (! isFileValid(theSource)) {
			JOptionPane.showMessageDialog (this, 
		  		          "Invalid input data. Please try again.",
		    	  		LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return false; 
		}

      // Reads the identifiers needed later from the source headers; any exception thrown while
      // reading them is caught below and reported as unreadable data.
      try {
// Populate theCKIDs, theMKID, theVersion and isFilenameEnc from the source.
// A partially re-keyed source needs more than one CKID; a simple
// Cryptainer fills a single one.
			if (!isPartial) {
                		// Non-partial: one CKID, taken from the first data file found; the length
                		// test below only rejects an empty array, which this path never produces.
                		theCKIDs = new String[1];
                		theCKIDs[0] = getCKIDFromSrc(new File(theSource));
			}
			else {
				if (new File(theSource).isFile()) {
                                        theCKIDs = new String[2];
					// For a single file FileDiagnosisTool looks up the re-key file from the file's
					// location; the message asks the user to copy it next to the file.
					File rekeyfile = FileDiagnosisTool.findRekeyFile(new File(theSource));
					if (null==rekeyfile) {
						JOptionPane.showMessageDialog (null, "The .brilevel.rekey file cannot be found. Please ensure it is present in the cryptainer to decrypt.\n If you are attempting to decrypt a single file, copy the .brilevel.rekey file into the same directory as the file.", LTKMUI.TITLE_STRING,
             		   			JOptionPane.ERROR_MESSAGE);
						return false;
					}
					// Order matters: index 0 is the re-key target CKID and index 1 the file's own,
					// and processCKFile keeps this order, so cks[0] and cks[1] in startDecryption
					// follow it.
					theCKIDs[0] = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getTargetCKID();

					theCKIDs[1] = getCKIDFromSrc(new File(theSource));
				}
				else {
					ArrayList ckidList = new ArrayList();
					boolean foundFile = false;
					String children[] = new File(theSource).list();
					// Only the top level of the chosen directory is searched, so the user must
					// pick the Cryptainer's top directory.
					for (int i = 0; i < children.length; i++) {
						// Get filename of file or directory
                                        	if (new File(theSource, children[i]).getName().equals(".brilevel.rekey")) {
							foundFile = true;
                                                	// The target CKID from the re-key file is added
                                                	// first, ahead of the IDs gathered from the tree.
                                                	ckidList.add(new BrilevelRekeyFileMetadataParser(new File(theSource,children[i]).getAbsolutePath()).getTargetCKID());
						}
                                	}
					if (!foundFile) {
						JOptionPane.showMessageDialog (null, "The .brilevel.rekey file cannot be found in this directory. Please ensure it is present in the cryptainer to decrypt.\n Please choose the top-level directory of the cryptainer and try again.", LTKMUI.TITLE_STRING,
                                                                JOptionPane.ERROR_MESSAGE);
						return false;		
					}

			// Adds the CKIDs found under the source to the same list; the final order again
			// decides the order of cks in startDecryption.
			FileDiagnosisTool.getAllCKIDsFromSrc(ckidList, new File(theSource));

			theCKIDs = (String[])ckidList.toArray(new String[ckidList.size()]);
			}
                    }

			// Each of these reads the first eligible file found under the source; the getters
			// below differ in how they fall back to later entries.
			theMKID = this.getMKIDFromSrc(new File(theSource));
			theVersion = this.getVersionFromSrc(new File(theSource));
			isFilenameEnc = this.getIsFileNameEncryptedFromSrc(new File(theSource));
	
			
			// Only an empty array is rejected; the non-partial and single-file branches always
			// produce a non-empty one.
			if (  theCKIDs.length != 0)
				return true;
			else
				JOptionPane.showMessageDialog(this, "The data to be decrypted has not been encrypted by a DataFort or has been corrupted. Please try again.",
  		    	  		LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);			
		}
		catch (Exception e) {
			// Any parse or I/O exception while reading headers gets the same warning as an empty
			// CKID list.
			JOptionPane.showMessageDialog (this, 
  				"The data to be decrypted has not been encrypted by a DataFort or has been corrupted. Please try again.",
    	  				LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
		}
		return false;
	}

	/**
	* Validates the target: it must exist and differ from the source
	* and from the source's parent directory
	*/
	public boolean processAndValidateTarget() {
	  	// Checks existence only; a file path passes here, though the Browse button offers
	  	// directories only.
	  	if (! isFileValid(theTarget)) {
	  		JOptionPane.showMessageDialog (this, "Invalid input. Please try again.",
	  			LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return false;	
		}
		
		// Rejects the source itself and its parent: with source /data/c1 and target /data,
		// decryptTree would write into /data/c1, the source path.
		if (theTarget.equals(theSource) || new File(theTarget).getAbsolutePath().equals( (new File(theSource)).getParentFile().getAbsolutePath())) {
			JOptionPane.showMessageDialog(this, "The target directory cannot be the same as the source directory. Please try again.",
			LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return false;	
		}
		
		return true;
	}
	
	/**
	 *Validates the Brilevel Key file
	 */
	public boolean processAndValidateCKFile() {
		// Existence check only; parsing and CKID matching happen in processCKFile.
		if (! isFileValid(theCKFile)) {
			JOptionPane.showMessageDialog (this, "File not accesible. Please try again.",
			LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return false;	
		}

		// theIndices is overwritten on each attempt; an empty result covers both a key file that
		// fails to parse and one with no matching CKID.
		theIndices = processCKFile();
		if (theIndices.length == 0) {
			JOptionPane.showMessageDialog (this, 
						"The Cryptainer Key file is either invalid for this Cryptainer " +
						"or the passphrase for this file is incorrect.\nPlease try again.",
						LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
			return false; 
		}

		return true;
	}

	public boolean startDecryption() {
		// Counters are zeroed per run; decryptTree's callbacks raise them during the operation
		// call below.
		numOfDecrypts = 0;
		numOfErrors = 0;
		try {
// Unwrap the Cryptainer key(s) selected from the key file.
			String cks[] = new String[theIndices.length];
			PBEKeyUtil thePBEKeyUtil = new PBEKeyUtil (thePassphrase);
			// cks[i] belongs to theIndices[i], so its order follows the CKID order built during
			// source validation.
			for (int i=0; i< theIndices.length; i++) {
				byte[] unwrappedkey = new byte[64];
				// The i-th Key and the i-th CryptainerKeyID are fetched by the same index, so the
				// key file must list both elements in matching order; a missing element throws and
				// ends in the catch below.
				String key = theDocument.getElementsByTagName ("Key").item(theIndices[i]).getFirstChild().getNodeValue();
				String keyIDHex = theDocument.getElementsByTagName ("CryptainerKeyID").item(theIndices[i]).getFirstChild().getNodeValue();

				System.out.println("startDecryption(), keyID " + keyIDHex);
				System.out.println("startDecryption(), keyID stringify" + KeyCatalog.stringify(keyIDHex.getBytes()));

				// The unwrap receives the wrapped key bytes, the byte length of the key ID, 4 and
				// a 64-byte output; -1 is reported as a wrong passphrase and stops before any file
				// is written.
				if (-1 == thePBEKeyUtil.doKeyUnwrapWrapper (KeyCatalog.stringToByteArray (key), BrilevelStringUtils.convertToBytes(keyIDHex).length, 4, unwrappedkey, 64)) {
					JOptionPane.showMessageDialog(null,  "The passphrase is incorrect. Please try again.",
 				         LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
					return false;
				}	
				// The 64-byte result is kept as a string; ctrCipherAt converts it back and uses
				// only its first 32 bytes.
				cks[i] = KeyCatalog.stringify (unwrappedkey);
			}
	  	 	isAES 			= true;
	  	 	is256			= true;
			// Decryption runs on the calling thread, the event thread when started by a button, so
			// the window does not repaint until it returns.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	  	
// File or directory, full or partial decrypt.
			if (new File(theSource).isFile()) {
				// Four cases: file or directory, each whole or partially re-keyed, and each case
				// calls its own operation method.
				if(!isPartial) {
					System.out.println("call to singleFileOperation()");
         System.out.println(theSource);
         System.out.println(theTarget);
         System.out.println(isFilenameEnc);
         System.out.println(this.theVersion);
					singleFileOperation (theSource, theTarget, isFilenameEnc, isAES, is256, cks[0], theVersion);
				}
				else {
// Partial re-key: file names are treated as not encrypted, and both keys plus the
// re-key metadata are handed to the engine.
					isFilenameEnc = false;

					// The re-key file is looked up again from the source, and a new metadata
					// parser is built for each value read from it.
					File rekeyfile = FileDiagnosisTool.findRekeyFile(new File(theSource));
                                        long offset = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBufferOffset();
                                        int len = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBufferLen();
                                        byte[] r1r2 = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getR1R2();
                                        byte[] writedata = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBuffer();
                                        byte[] initialencryptdata = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getInitialEncryptBuffer();
                                        // cks[1], matched to the file's own CKID, is the main key
                                        // and cks[0], matched to the re-key target, the second;
                                        // this needs at least two matched key entries, otherwise
                                        // the index fails and the catch below reports it.
                                        singleFileOperation2(theSource, theTarget, isFilenameEnc, isAES, is256,
                                                                                cks[1], cks[0], r1r2, writedata, initialencryptdata, offset, len, theVersion);
				}
			}	
			else {
			
			if (!isPartial) {
				dirOperation  (theSource, theTarget, isFilenameEnc, isAES, is256, cks[0], theVersion);
			}
// Partial re-key: file names are treated as not encrypted, and both keys plus the
// re-key metadata are handed to the engine.
			else {
				isFilenameEnc = false;
                                File rekeyfile = FileDiagnosisTool.findRekeyFile(new File(theSource));
                                long offset = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBufferOffset();
                                int len = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBufferLen();        
                                byte[] r1r2 = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getR1R2();
                                byte[] writedata = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getWriteBuffer();
                                byte[] initialencryptdata = new BrilevelRekeyFileMetadataParser(rekeyfile.getAbsolutePath()).getInitialEncryptBuffer();

				// Finds the one file in the tree whose header is marked volatile; decryptTree
				// gives only that path the three-range treatment.
				String partiallyprocessedfile = getPartiallyProcessedFilePath(new File(theSource));
				if (partiallyprocessedfile == null) {
					// ".none" is passed when no volatile file is found; decryptTree still requires
					// the volatile header flag before using the partial branch.
					partiallyprocessedfile = new String(".none");
				}

                                dirOperation2  (theSource, theTarget, isFilenameEnc, isAES, is256, cks[1], cks[0], r1r2, writedata, initialencryptdata, offset, len, partiallyprocessedfile, theVersion);
			}
			}
		  	
            // Cursor restored on the normal path; the early returns and the catch leave it for
            // doProcessing to reset.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));            
			// One failed file makes the whole run count as failed, so doProcessing does not offer
			// another decryption; files that did succeed are already written.
			if (numOfErrors != 0) {
				JOptionPane.showMessageDialog(this, numOfErrors + " file(s) could not be decrypted. Please try again.", LTKMUI.TITLE_STRING,
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		  	return true;
		}
		catch (Exception e) {
			// BrilevelException is not logged; every exception, including one about a missing key
			// or re-key file, is shown to the user as an invalid passphrase.
			if (!(e instanceof BrilevelException)) {
				theUI.getAuditor().log(Level.WARNING, "The passphrase is invalid.", e);
			}
			JOptionPane.showMessageDialog(this, "The passphrase is invalid. Please try again.", LTKMUI.TITLE_STRING,
     	 		JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

		
	/** 
	 *   Returns the indices (in the CK file) of every key whose Cryptainer Key ID matches one of
	 *   the source's CKIDs. If the file cannot be loaded this function returns an empty array.
	 */
	public int[] processCKFile () {
	 	// Indices are collected in an ArrayList and copied into an int array once matching ends.
	 	ArrayList test = new ArrayList();
		try {	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off and entity references are not
			// expanded before the key file is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			theDocument = builder.parse(new FileInputStream (theCKFile));
	 	}
	 	catch (Exception e) { 
	 		theUI.getAuditor().log (Level.WARNING, "Error loading " + theCKFile, e);
	 		return new int[0];
	 	}
		// Outer loop over the source's CKIDs, inner over the file's entries, so results are
		// grouped by CKID in theCKIDs order. Example: CKIDs {A, B} and file IDs [B, A, A] give [1,
		// 2, 0]. Matching ignores case, and a repeated CKID in theCKIDs adds its indices again.
		NodeList theList = theDocument.getElementsByTagName ("CryptainerKeyID");
		for (int j=0; j< theCKIDs.length; j++) {	
		  	for (int i=0; i < theList.getLength(); i++) {
	    	  	if (theList.item(i).getFirstChild().getNodeValue().equalsIgnoreCase(theCKIDs[j])) {
	    	//Found the node
	    	  		test.add(new Integer(i));
	    	  		// Scanning goes on after a match, so every entry with this CKID is collected.
	    	  		continue; // don't break in case more than one cryptainer is associated with the same CKID 
	      		}
		}	
		}
		int ret[] = new int[test.size()];
		for (int i=0; i<test.size(); i++) {
			ret[i] = ((Integer)test.get(i)).intValue();
		}
    		return ret;
	}

	/** 
	 *  Checks that the given path exists
	 */
	public boolean isFileValid (String path) {
		// Checks existence only; a directory passes as well as a file.
		File test = new File(path);
		if (test != null && test.exists())
			return true;
		return false;
 	}
	
// These read the metadata of the first data file found under the source.
	public String getCKIDFromSrc (File file) throws BrilevelException {
		// Depth-first in File.list order, which has no guaranteed order, so which file counts as
		// first can vary; returns the first non-null CKID, or null if none is found.
		if (file.isFile()) {
			return new BrilevelFileMetadataParser(file.getAbsolutePath()).getCKID();
		}
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					String test = getCKIDFromSrc(new File(file, children[i]));
					if (null != test) {
						return test;
					}
				}
			}
		}
		return null;
	 }

	/**
	 * Unlike getCKIDFromSrc, returns the first eligible child's result even when it is null,
	 * without trying its siblings.
	 */
	public String getMKIDFromSrc (File file) throws BrilevelException {
		if (file.isFile()) {
			return new BrilevelFileMetadataParser(file.getAbsolutePath()).getMKID(); 			   	    	
		}
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					return getMKIDFromSrc(new File(file, children[i]));
				}
			}
		}
		return null;
	}

	/**
	 * Returns -1 when nothing is found; siblings are tried until one gives a value other than -1.
	 */
	public static int getVersionFromSrc (File file) throws BrilevelException {
		if (file.isFile()) {
			return new BrilevelFileMetadataParser(file.getAbsolutePath()).getFormatVersion(); 			   	    	
		}
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					int test = getVersionFromSrc(new File(file, children[i]));
					if (-1 != test) {
						return test;
					}
				}
			}
		}
		return -1;	
	}
	
	/**
	 * Uses the same first-child rule as getMKIDFromSrc, returning what getKeyIfPresent yields for
	 * that file, or null when nothing is found.
	 */
	public byte []  getKeyFromSrc (File file) throws BrilevelException {
		if (file.isFile()) {
	      	return new BrilevelFileMetadataParser(file.getAbsolutePath()).getKeyIfPresent ();
	    }
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					return getKeyFromSrc(new File(file, children[i]));
				}
			}
		}
		return null;
	}


// Returns the path of the first file under the source that is marked volatile
// (partially processed), or null if there is none.
	public String getPartiallyProcessedFilePath (File file) throws BrilevelException {
		// Parses the header of each file it reaches until one is volatile; directories are
		// searched depth-first with metadata entries skipped, and null means no volatile file.
		if (file.isFile() && new BrilevelFileMetadataParser(file.getAbsolutePath()).isFileVolatile() ) {
			return file.getAbsolutePath();
     	}
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					String val = null;
					val = getPartiallyProcessedFilePath(new File(file, children[i]));
					if (null != val) {
						return val;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same first-child rule as getMKIDFromSrc; an empty directory gives false.
	 */
	public boolean getIsFileNameEncryptedFromSrc (File file) throws BrilevelException {
		if (file.isFile()) {
			return new BrilevelFileMetadataParser(file.getAbsolutePath()).areFileNamesEncrypted(); 			   	    	
		}
		else if (file.isDirectory()) {
			String children[] = file.list();
			for (int i=0; i<children.length; i++) {
				// Get filename of file or directory
				if (!children[i].equals(".brilevel") && !children[i].equals(".brilevel.rekey")) {
					return getIsFileNameEncryptedFromSrc(new File(file, children[i]));
				}
			}
		}
		return false;	
	}

// Presets the source path shown in the "Decrypt a Cryptainer/file" window.
	public void setSourceFileForSWRecovery (String filename) {
    	// Sets only the field; theSource takes this text when Next is pressed.
    	sourceText.setText(filename);
	}

	// Counts the files reported as decrypted.
	public void numOfFilesDecrypted (int numOfFilesDecrypted) {
		// The argument is ignored; each call adds one.
		numOfDecrypts ++ ;
	}

	/**
	 * Called once after each operation method's tree walk.
	 */
	public void completed () {
	}

	/**
	 * Each call adds one error whatever the code; startDecryption checks numOfErrors after the
	 * run.
	 */
	public void signalError (int errorCode) {
		numOfErrors ++ ;
		switch (errorCode) {
			default:
				break;			
		}	
	}

    /**
     * Builds the text " 0 1 2 ... 16383" and writes its bytes to srttest.txt in the working
     * directory; any exception is swallowed.
     */
    public static void main0 (String args[]) {

String s = new String();

      for (int i = 0; i < 1024*16; i++) {
            s = s + " " + i;
      }

      FileOutputStream fos;
      try { 
              fos = new FileOutputStream("srttest.txt");
              fos.write(s.getBytes());
              fos.close();
       } catch (Exception e) {}
    }   
    /**
     * Standalone launch with no owner, so the calls guarded by a null check on theUI are skipped.
     */
    public static void main (String args[]) {
    	SWRecoveryWizard test = new SWRecoveryWizard(null);
    	test.setVisible(true);
    }

	/**
	 * Positions of the chosen entries among the key file's Key and CryptainerKeyID elements; set
	 * by processAndValidateCKFile or the Next handler and cleared by resetScreen.
	 */
	private int 				theIndices[];
	/**
	 * Set to true by startDecryption before each run and passed to the operation methods.
	 */
	private boolean 			isAES;
	private boolean 			is256;

	/**
	 * Parsed key file, kept from validation until startDecryption; the direct path of the Next
	 * handler reads whatever was last loaded here.
	 */
	protected Document theDocument = null;

	private static final int START_DECRYPTION = 401;
    /**
     * Per-run counters, zeroed at the start of startDecryption.
     */
    private int 			numOfDecrypts = 0 ;    
    private int 			numOfErrors = 0 ;
    /**
     * When true, the first page goes straight to decryption using key entries 0, or 0 and 1 for a
     * partial re-key, with the default passphrase.
     */
    protected boolean isCKFileSet = false;

// --- partial rekey ---
    protected boolean isPartial = false;
    private String ckFileString;

// ---------------------
}
