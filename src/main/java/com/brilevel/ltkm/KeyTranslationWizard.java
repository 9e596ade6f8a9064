/*
 * Re-encrypts a chosen set of cryptainer keys from the domain keys of a source DataFort to those
 * of a target DataFort, re-signs them, and stores them in the key catalog as translated keys.
 * setUpgradeMode and setCryptainerKeysAndDFIDForTranslation prime the source, the keys and the
 * target list. The user then collects the domain keys in one of two ways: from two
 * passphrase-protected archive files read by getDomainKeys, or through MasterKeyArchiveWizard,
 * whose results MKReady reads back. Both paths end in completeTranslation, which holds the
 * database modification lock and handles one transaction per key. The static helpers rebuild
 * vault, signing and signature values, and the test methods check them against fixed vectors.
 */
package com.brilevel.ltkm;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.ConfigDBToCryptainerKeyMapping;
import com.brilevel.ltkm.unitobjects.ConfigDBToMasterKeyMapping;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJComboBox;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJRadioButton;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.BrilevelArrayUtils;
import com.brilevel.util.BrilevelStringUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Wizard which allows the user to translate cryptainer keys to other DataForts.
 */
public class KeyTranslationWizard extends BrilevelJFrame
{
    public static final String CT_GLOBAL_VAULTKEY = "01000601706629b042fe63430f2c65f51cfe248400000000000000000000000080e72a381684dbe0e02c5611365ecbf7f29aeb5e4b42cb831cf58a935763eddecdf0fa2fd290119a5ea84428725eccf267751190e0b5de937d4cdab7a1640636427fa0e7a513644af04928c5d27b768942b0458e22d84f38aaf93ea41d372eea";
    public static final String PLAIN_GLOBAL_DOMAINKEY = "4BBDEFEAB4007B2148FF757653C0185092ECC1784596D716111341421AD5504BAD91F429987E1FD38FD4C05BB4F38B0D7C435318F3BB2F109306E49C9D50BE98";
    public static final String PLAIN_GLOBAL_VAULTKEY = " 66F5212B65FAD4793C4C262319E8DFF60B169E21BCEFC7B64DF7388776022FCE14A0C2856455A4082BE6AA09DB54973888A47145E3776A2DD5EBF2111905659F";

	/* Native Calls */


    /**
	 * Extract the vault key using the master key
	 * @param mk The master key that we need to use
	 * @param encVaultKey Encrypted vault key
	 * @param vaultKey vault key
	 */
	public static void recoverVaultKey( byte[] mk,
		byte[] encVaultKey,
		byte[] vaultKey )
	{
		// C1 unwrap under the master key; vaultKey[32..64) stays zero
		byte[] vk = ConfigDBReader.c1Unwrap( mk, encVaultKey, 0 );
		// When the unwrap yields null, vaultKey is left as passed in and no exception is raised;
		// every caller in this class passes a freshly allocated array, so a failed unwrap leaves
		// zeros there.
		if ( vk != null )
		{
			// Only 32 bytes are written, so vaultKey must hold at least 32; callers allocate
			// VAULT_KEY_SIZE (64) bytes.
			System.arraycopy( vk, 0, vaultKey, 0, 32 );
		}
	}

	/**
	 * Extract the signing key using the vaultKey
	 * @param vaultKey Vault key from recoverVaultKey
	 * @param r1r2 random material
         * @param encSigningKey encrypted signing key
	 * @param signingKey signing key
	 * @param size Length of encSigningKey buffer
	 */	
	public static void recoverSigningKey(byte[] vaultKey,
		byte[] r1r2,
		byte[] encSigningKey,
		byte[] signingKey,
		int size)
	{
		/*
		 * The encrypted signing key is two Crypto-1 key blobs of 64 bytes
		 * under the vault key:
		 *   getEncryptedKey(vk, sk[0..32)) || getEncryptedKey(vk, sk[32..64))
		 * with vk = hex of the vault key. r1r2 and size are not used.
		 */
		for ( int i = 0; i < 2; i++ )
		{
			// Blob i starts at byte 64*i of the input and fills bytes 32*i..32*i+32 of the output:
			// i=0 reads input [0,64) into output [0,32), and i=1 reads input [64,128) into output
			// [32,64). encSigningKey must therefore hold 128 bytes and signingKey 64.
			byte[] half = ConfigDBReader.c1Unwrap( vaultKey, encSigningKey, 64 * i );
			// A half that fails to unwrap is skipped without an error, leaving that half of
			// signingKey unchanged.
			if ( half != null )
			{
				System.arraycopy( half, 0, signingKey, 32 * i, 32 );
			}
		}
	}

	/**
	 * Compute the signature of a cryptainer key from its attributes.
	 *
	 * @param inKey signing key
	 * @param cryptainerKeyID Cryptainer key ID
	 * @param masterKeyID Master key ID
	 * @param algVer Version of algorithm used to protect cryptainer key
	 * @param flags Flags describing features of this key
         * @param inEncryptedCrytainerKeyBlob Keyblob encrypted by the domain key
         * @param r1r2 random material
         * @param timestamp key timestamp
         * @param meta key meta data
         * @param outSignatureBytes (expected size: CRYPTAINER_KEY_SIGNATURE_SIZE)
	 */
	public static void calculateSignatureFromKeyAttributes
	(
		byte[] inKey,
		String cryptainerKeyID,
		String masterKeyID,
		int algVer,
		int flags,
		byte[] inEncryptedCrytainerKeyBlob,
		byte[] r1r2,
                long timestamp,
                String meta,
		byte[] outSignatureBytes
	)
	{
		// HMAC-SHA256 over CKID(20) MKID(20) timestamp(8) algVer(4) flags(4)
		// blob(64) r1r2(32) meta(8): numbers little-endian, fields cut or zero-padded
		java.nio.ByteBuffer m = java.nio.ByteBuffer.allocate( 160 ).order( java.nio.ByteOrder.LITTLE_ENDIAN );
		// Arrays.copyOf truncates or zero-pads to the exact field width, so every field lands at a
		// fixed offset: IDs at 0 and 20, the timestamp at 40, algVer at 48, flags at 52, the blob
		// at 56, r1r2 at 120 and meta at 152, totalling 160 bytes.
		m.put( java.util.Arrays.copyOf( KeyCatalog.stringToByteArray( cryptainerKeyID ), 20 ) );
		m.put( java.util.Arrays.copyOf( KeyCatalog.stringToByteArray( masterKeyID ), 20 ) );
		// Order matters: a stored signature only matches if the timestamp, algVer and flags are
		// written in this order and in little-endian byte order, as set on the buffer.
		m.putLong( timestamp ).putInt( algVer ).putInt( flags );
		// The blob field is 64 bytes; a longer re-encrypted key is cut, and a shorter one is
		// zero-padded.
		m.put( java.util.Arrays.copyOf( inEncryptedCrytainerKeyBlob, 64 ) );
		m.put( java.util.Arrays.copyOf( r1r2, 32 ) );
		m.put( java.util.Arrays.copyOf( KeyCatalog.stringToByteArray( meta ), 8 ) );
		// m.array() returns the whole 160-byte backing array, which is full because every put
		// above adds up to exactly the allocated size.
		byte[] sig = ConfigDBReader.hmac( "HmacSHA256", inKey, m.array() );
		// HMAC-SHA256 yields 32 bytes, which fill a CRYPTAINER_KEY_SIGNATURE_SIZE buffer
		// completely.
		System.arraycopy( sig, 0, outSignatureBytes, 0, 32 );
	}

	/**
	 * Compute the signature of a Crypto 2.0 cryptainer key.
	 *
	 * @param inKey signing key
	 * @param cryptainerKeyID Cryptainer key ID
	 * @param inEncryptedCrytainerKeyBlob Keyblob encrypted by the domain key
	 * @param outSignatureBytes (expected size: CRYPTAINER_KEY_SIGNATURE_SIZE)
	 */
	public static void calculateSignatureFromKeyAttributes_2_0
	(
		byte[] inKey,
		String cryptainerKeyID,
		byte[] inEncryptedCrytainerKeyBlob,
		byte[] outSignatureBytes
	)
	{
		// HMAC-SHA1 over CKID(20) || blob[0..48), then zeros
		byte[] m = new byte[68];
		// The message is 68 bytes: 20 for the ID and 48 from the blob, so blob bytes 48..64 do not
		// affect this signature.
		System.arraycopy( KeyCatalog.stringToByteArray( cryptainerKeyID ), 0, m, 0, 20 );
		System.arraycopy( inEncryptedCrytainerKeyBlob, 0, m, 20, 48 );
		byte[] sig = ConfigDBReader.hmac( "HmacSHA1", inKey, m );
		// The buffer is cleared first because HMAC-SHA1 yields only 20 bytes; with a 32-byte
		// output the last 12 bytes stay zero, which is why testsigning2 expects a value ending in
		// 24 hex zeros.
		java.util.Arrays.fill( outSignatureBytes, (byte)0 );
		System.arraycopy( sig, 0, outSignatureBytes, 0, 20 );
	}

	/**
	 * Compute the signature of a Crypto 2.0S cryptainer key.
	 *
	 * @param inKey signing key
	 * @param cryptainerKeyID Cryptainer key ID
	 * @param inEncryptedCrytainerKeyBlob Keyblob encrypted by the domain key
	 * @param outSignatureBytes (expected size: CRYPTAINER_KEY_SIGNATURE_SIZE)
	 */
	public static void calculateSignatureFromKeyAttributes_2_0S
	(
		byte[] inKey,
		String cryptainerKeyID,
		byte[] inEncryptedCrytainerKeyBlob,
		byte[] outSignatureBytes
	)
	{
		// first 32 bytes of HMAC-SHA512 over CKID(20) || 0^12 || blob(64)
		byte[] m = new byte[96];
		// Bytes 20..32 of the 96-byte message stay zero, so the blob starts at offset 32: 20 for
		// the ID plus 12 zero bytes plus 64 for the blob.
		System.arraycopy( KeyCatalog.stringToByteArray( cryptainerKeyID ), 0, m, 0, 20 );
		System.arraycopy( inEncryptedCrytainerKeyBlob, 0, m, 32, 64 );
		// HMAC-SHA512 gives 64 bytes, of which only the first 32 are kept.
		byte[] sig = ConfigDBReader.hmac( "HmacSHA512", inKey, m );
		System.arraycopy( sig, 0, outSignatureBytes, 0, 32 );
	}

	/**
	 * Compute the signature of a Crypto 3.0 DCC cryptainer key.
	 *
	 * @param inKey signing key
	 * @param cryptainerKeyID Cryptainer key ID
	 * @param inEncryptedCrytainerKeyBlob Keyblob encrypted by the domain key
	 * @param outSignatureBytes (expected size: CRYPTAINER_KEY_SIGNATURE_SIZE)
	 */
	public static void calculateSignatureFromKeyAttributes_3_0DCC
	(
		byte[] inKey,
		String cryptainerKeyID,
		byte[] inEncryptedCrytainerKeyBlob,
		byte[] outSignatureBytes
	)
	{
		// the same as Crypto 2.0S
		calculateSignatureFromKeyAttributes_2_0S( inKey, cryptainerKeyID,
			inEncryptedCrytainerKeyBlob, outSignatureBytes );
	}


	/**
	 * Generate a SHA-256 digest
 	 * @param inBuffer Input buffer
	 * @param length Length of input buffer
	 * @param outDigest Output digest
	 */
	public static boolean sha256( byte[] inBuffer,
		int length, 
		byte[] outDigest )
	{
		// Returns false rather than throwing when hashing fails; see digest.
		return digest( "SHA-256", inBuffer, length, outDigest );
	}

	/**
	 * Generate a SHA-512 digest
 	 * @param inBuffer Input buffer
	 * @param length Length of input buffer
	 * @param outDigest Output digest (64 bytes long buffer SHA-512)
	 */
	public static boolean sha512( byte[] inBuffer, 
		int length, 
		byte[] outDigest )
	{
		// outDigest must be at least 64 bytes, or digest reports failure.
		return digest( "SHA-512", inBuffer, length, outDigest );
	}

	/**
	 * Hashes the first length bytes of inBuffer with the named algorithm and writes the digest at
	 * the start of outDigest.
	 */
	private static boolean digest( String alg, byte[] inBuffer, int length, byte[] outDigest )
	{
		try
		{
			java.security.MessageDigest md = java.security.MessageDigest.getInstance( alg );
			// length must not exceed inBuffer.length; otherwise update throws and the method
			// returns false.
			md.update( inBuffer, 0, length );
			// MessageDigest throws DigestException when outDigest is shorter than the digest
			// length (32 for SHA-256, 64 for SHA-512), which is caught below.
			md.digest( outDigest, 0, outDigest.length );
			return true;
		}
		catch ( Exception e )
		{
			// Any failure, including an unknown algorithm name, null input or a too-short output
			// buffer, becomes a plain false; callers such as generateKeyMaterial turn it into an
			// exception.
			return false;
		}
	}

	/**
	 * Self-test of the native HMAC implementation.
	 */
	public static boolean testHMAC()
	{
		// RFC 4231, test case 2 (HMAC-SHA-256)
		byte[] mac = ConfigDBReader.hmac( "HmacSHA256", "Jefe".getBytes(),
			"what do ya want for nothing?".getBytes() );
		// The check compares hex text, so it relies on KeyCatalog.stringify producing lowercase
		// two-digit hex per byte to match this expected value.
		return KeyCatalog.stringify( mac ).equals(
			"5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843" );
	}

	 /**
	  * Takes the owning UI, which supplies the catalogs, the database manager, the auditor and the
	  * card wizard that every later step reads through theUI.
	  */
	 public KeyTranslationWizard(LTKMUI ui)
        {
            super( LTKMUI.TITLE_STRING );
            theUI = ui;
            // The window listener is registered before the panels are built, so closing the frame
            // is handled from the start.
            addWindowListener( new KeyTranslationWizardClosure( this ) );
            // The panels must exist before pack, which sizes the frame from their preferred sizes;
            // the frame is then fixed in size.
            buildAndAttachUI();
            pack();
            setResizable( false );
        }

        /****************************************************************/
        public void buildAndAttachUI()
        {
            // Root panel stacking the three pages vertically; the pages stay in place and only
            // their visibility is switched between the target-choice page and the archive-input
            // page.
            wincloser = new BrilevelWizardWindowPanel();
            wincloser.setLayout(new BoxLayout( wincloser, BoxLayout.Y_AXIS ));
            wincloser.setBackground( BrilevelDefines.DCR_BACKGROUND );

            raisedEnclosedPanel = new BrilevelJPanel();
            raisedEnclosedPanel.setLayout(new BoxLayout(raisedEnclosedPanel, BoxLayout.Y_AXIS));
            raisedEnclosedPanel.setBorder( BorderFactory.createRaisedBevelBorder() );
            // Preferred and maximum heights are both fixed at 190, so the vertical BoxLayout
            // cannot stretch this page when the frame is packed.
            raisedEnclosedPanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, 190 ) );
            raisedEnclosedPanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH, 190 ) );
            raisedEnclosedPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            
            instrText = new BrilevelJTextArea();
            instrText.setBackground( BrilevelDefines.DCR_BACKGROUND );
            instrText.setText( OPENING_TEXT );

            raisedEnclosedPanel.add( instrText );
            
            // Row holding the source label and the target combo box; resetScreen hides it and
            // setCryptainerKeysAndDFIDForTranslation shows it again.
            theListPanel = new BrilevelJPanel();
            theListPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theListPanel.setLayout(new BoxLayout( theListPanel, BoxLayout.X_AXIS ));
            theListPanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, 17 ) );
            theListPanel.setMinimumSize( new Dimension( DCR_PANEL_WIDTH, 17 ) );
            
            // Holds DataFort names, not objects; startTranslation and startMKbasedTranslation find
            // the target by comparing each DataFort's name with the selected item, so names must
            // be unique for the right target to be found.
            theDFList = new BrilevelJComboBox();
            theDFList.setMaximumSize( new Dimension( 120, DCR_TEXT_HEIGHT ) );
            theDFList.setMinimumSize( new Dimension( 120, DCR_TEXT_HEIGHT ) );
            theDFList.setPreferredSize( new Dimension( 120, DCR_TEXT_HEIGHT ) );
            
            // Starts empty; setCryptainerKeysAndDFIDForTranslation fills in the source DataFort
            // name.
            theDFLabel = new BrilevelJLabel( "" );
            theDFLabel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theListPanel.add( theDFLabel );                
            theListPanel.add( theDFList );
            raisedEnclosedPanel.add( theListPanel );
            
            BrilevelJPanel filler1 = new BrilevelJPanel();
            filler1.setPreferredSize(new Dimension( DCR_PANEL_WIDTH, 10 ) );
            filler1.setBackground( BrilevelDefines.DCR_BACKGROUND );
            raisedEnclosedPanel.add( filler1 );
            
            BrilevelJPanel chooseModePanel;
            chooseModePanel = new BrilevelJPanel();
            chooseModePanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, 90 ) );
            chooseModePanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            raisedEnclosedPanel.add( chooseModePanel );
            
            useMK = new BrilevelJRadioButton("Use Recovery Key Archives");
            useRC = new BrilevelJRadioButton("Use Recovery Cards");
            // The group makes the two modes mutually exclusive, and recovery cards are
            // preselected, so a plain Next click takes the card path.
            ButtonGroup theGroup = new ButtonGroup();
            theGroup.add( useMK );
            theGroup.add( useRC );
            useRC.setSelected( true );
            
            chooseModePanel.add( useMK );
            chooseModePanel.add( useRC );
            
            theFinBottomPanel = new BrilevelJPanel();
            theFinBottomPanel.setLayout( new BoxLayout( theFinBottomPanel, BoxLayout.X_AXIS ));
            theFinBottomPanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            theFinBottomPanel.setMinimumSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            theFinBottomPanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            theFinBottomPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            
            BrilevelJButton theNext = new BrilevelJButton( "Next" );
            theNext.addActionListener( new ActionListener()
            {
                // Dispatches on the selected mode: the card path explains the two card sets and
                // hands off to the card wizard, and the archive path switches to the archive-input
                // page.
                public void actionPerformed( ActionEvent e )
                {
                    try
                    {
                        if ( useRC.isSelected() )
                        {
                            JOptionPane.showMessageDialog(null,
                            "You will be prompted to insert two sets of Recovery Cards; one for the source DataFort and the other for the target DataFort.",
                            LTKMUI.TITLE_STRING,
                            JOptionPane.INFORMATION_MESSAGE );
                            startTranslation();
                        }
                        else
                        {
                            startMKbasedTranslation();
                        }
                    }
                    catch ( Exception f )
                    {
                        JOptionPane.showMessageDialog( null,
                           "Error initiating translation process. Please try again.",
                           LTKMUI.TITLE_STRING,
                           JOptionPane.WARNING_MESSAGE );                                
                        theUI.setEnabled(true);
                        // A BrilevelException is shown to the user but not written to the audit
                        // log; other exception types are logged with their stack trace.
                        if ( !( f instanceof BrilevelException ) )
                        {
                            theUI.getAuditor().log( Level.WARNING, "Error initiating translation process.", f );
                        }
                    }
                }
            });
            BrilevelJPanel filler0 = new BrilevelJPanel();
            filler0.setPreferredSize(new Dimension( DCR_PANEL_WIDTH, 10 ) );
            filler0.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theFinBottomPanel.add( filler0 );
            theFinBottomPanel.add( theNext );
            // Builds the archive page now and adds it to wincloser ahead of the two pages added
            // below, so in the vertical layout it sits first but stays hidden until
            // startMKbasedTranslation shows it.
            constructKeyArchiveInputPage();
            theKeyArchivePanel.setVisible( false );
            
            wincloser.add( raisedEnclosedPanel );
            wincloser.add( theFinBottomPanel );
            
            getContentPane().add( wincloser );
            // The frame stays hidden after construction; the caller shows it once the keys and
            // source have been set.
            setVisible(false);
        }

        /**
         * Archive path: swaps to the archive-input page and resolves the target DataFort; no keys
         * are read until the user presses Next there.
         */
        public void startMKbasedTranslation() throws BrilevelException
        {
            raisedEnclosedPanel.setVisible( false );
            theFinBottomPanel.setVisible( false );
            theKeyArchivePanel.setVisible( true );
            
            ConfigDBCatalog master = theUI.parent.getCDBCatalog();
            DataFort[] alldfs = master.getAllDataForts();
            
            // If no DataFort name matches the selected item, theTargetDF keeps whatever value it
            // had before.
            for ( int i = 0; i < alldfs.length; i++ )
            {
                if ( alldfs[i].getName().equals( theDFList.getSelectedItem() ) )
                {
                    theTargetDF = alldfs[i];
                    break;
                }
            }
            // Clearing both maps makes the archive page's Next handler treat the next click as the
            // source pass, because it tests theSourceDKs for null.
            theSourceDKs = null;
            theTargetDKs = null;
        }
        
        /**
         * Collects the distinct encrypting master key IDs of the given keys into a map whose keys
         * and values are the same ID; duplicate IDs collapse to one entry, and an empty array
         * gives an empty map.
         */
        public static HashMap getDomainKeys( CryptainerKey[] theCKs )
        {
            HashMap ids = new HashMap();
            for ( int i = 0; i < theCKs.length; i++ )
            {
                String id = theCKs[i].getEncryptingMasterKeyID();
                ids.put( id, id );
            }
            Iterator i = ids.keySet().iterator();
            while ( i.hasNext() )
            {
                String id = (String)i.next();
            }
            return ids;
        }

        /**
         * Reads an XML key archive, unwraps with the passphrase the keys for every ID in dkids,
         * and returns a map from each wanted ID to its clear key in hex, or null after telling the
         * user why.
         */
        public HashMap getDomainKeys( String filelocation,
                                      String passphrase,
                                      HashMap dkids )
        {
            // Created before the try, so a null dkids throws from here instead of reaching the
            // error dialog below.
            HashMap retval = new HashMap( dkids.size() );
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities are switched off, so entity references
                // in the archive are not resolved against outside resources.
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse( new FileInputStream( filelocation ) );

                // The i-th MasterKeyID element is paired with the i-th Key element by document
                // order; if there are fewer Key elements, item(i) is null and the resulting
                // exception leads to the generic error dialog.
                NodeList theList = doc.getElementsByTagName( "MasterKeyID" );
                
                HashMap filedks = new HashMap( theList.getLength() );
                for ( int i = 0; i < theList.getLength(); i++ )
                {
                    // IDs are upper-cased when stored and when looked up, so matching ignores
                    // case; if an ID appears twice, the later Key wins.
                    String dkid = theList.item( i ).getFirstChild().getNodeValue().toUpperCase();
                    String theEncKey = ( doc.getElementsByTagName( "Key" ) ).item(i).getFirstChild().getNodeValue();
                    filedks.put( dkid, theEncKey );
                }
                
                // Every wanted ID must be present: the first missing one shows a warning and
                // returns null, dropping any keys already unwrapped for this call.
                Iterator j = dkids.keySet().iterator();
                while ( j.hasNext() )
                {
                    String wanted = (String)j.next();
                    String theEncKey = (String)filedks.get( wanted.toUpperCase() );
                    if ( theEncKey == null )
                    {
                        JOptionPane.showMessageDialog(this, "This Recovery Key Archive cannot be used for this operation. "
                                + "Please try again with another Key Archive.",
                                LTKMUI.TITLE_STRING,
                                JOptionPane.WARNING_MESSAGE );
                        return null;                        
                    }
                    else
                    {
                        // A new PBEKeyUtil is created for each wanted key from the same
                        // passphrase.
                        PBEKeyUtil theDecryptor = new PBEKeyUtil(passphrase);
                        byte[] decKey = new byte[KeyArchive.DCR_CRYPTO_1_KEYSIZE];
                        // doKeyUnwrapWrapper signals failure with -1; the exception thrown then
                        // lands in the catch below, which reports a wrong passphrase or invalid
                        // file.
                        if ((-1 ==
                            theDecryptor.doKeyUnwrapWrapper(
                                KeyCatalog.stringToByteArray(theEncKey),
                                BrilevelStringUtils.convertToBytes(
                                    wanted).length,
                                4,
                                decKey,
                                decKey.length)))
                        {
                            throw new BrilevelException("Key Unwrap failed.");
                        }
                        // The result is keyed by the wanted ID exactly as given, not the
                        // upper-cased form, so later lookups with the caller's own IDs still
                        // match.
                        retval.put( wanted, KeyCatalog.stringify( decKey ) );
                    }
                }
            }
            catch ( Exception e )
            {
                JOptionPane.showMessageDialog(this, "Either the passphrase is incorrect or the Recovery Key Archive file is invalid. Please try again.",
                    LTKMUI.TITLE_STRING,
                    JOptionPane.WARNING_MESSAGE );
                // BrilevelException comes from the failed unwrap above and is not logged;
                // unexpected exceptions are logged with their stack trace.
                if ( !( e instanceof BrilevelException ) )
                {
                    theUI.getAuditor().log( Level.WARNING, "Either the passphrase is incorrect or the Recovery Key Archive file is invalid.", e );
                }
                                            
                return null;
            }
            
            return retval; 
        }
        
        /**
         * Builds the page where the user picks an archive file and types its passphrase; its Next
         * button drives the two archive passes, first source and then target.
         */
        public void constructKeyArchiveInputPage()
        {
            theKeyArchivePanel = new BrilevelJPanel();
            theKeyArchivePanel.setLayout( new BoxLayout( theKeyArchivePanel, BoxLayout.Y_AXIS ));
            theKeyArchivePanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH ) );
            theKeyArchivePanel.setMinimumSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH ) );
            theKeyArchivePanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH ) );
            theKeyArchivePanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
                
            BrilevelJPanel theKeyArchiveTopPanel = new BrilevelJPanel();
            theKeyArchiveTopPanel.setLayout( new BoxLayout( theKeyArchiveTopPanel, BoxLayout.Y_AXIS ));
            // The top section takes the page height minus the button row: 215 - 35 - 3 = 177
            // pixels, leaving 38 pixels for the bottom row built further down.
            theKeyArchiveTopPanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH - DCR_TEXT_HEIGHT - 3 ) );
            theKeyArchiveTopPanel.setMinimumSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH - DCR_TEXT_HEIGHT - 3 ) );
            theKeyArchiveTopPanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH,
                DCR_PANEL_HEIGTH - DCR_TEXT_HEIGHT - 3 ) );
            theKeyArchiveTopPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
                
            BrilevelJPanel theKAInstructionsPanel = new BrilevelJPanel();
            theKAInstructionsPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theInstrArea = new BrilevelJTextArea();
            theInstrArea.setText( "\n    Locate the Source Recovery Key Archive and enter" +
                                  "\n    the passphrase to decrypt it.\n" );
                                      
            theKAInstructionsPanel.add( theInstrArea );
            theKAInstructionsPanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH - 20,
                                                          DCR_PANEL_HEIGTH / 2 ) );
            theInstrArea.setBackground( BrilevelDefines.DCR_BACKGROUND );
    
            BrilevelJPanel theKABrowsePanel = new BrilevelJPanel();
            theKABrowsePanel.setLayout( new BoxLayout( theKABrowsePanel, BoxLayout.X_AXIS ));
            theKABrowsePanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
                
            theTextField = new BrilevelJTextField();
            theTextField.setText( "" );
            update( getGraphics() );
            
            // The field is 370 - 124 = 246 pixels wide, leaving room in the row for the spacer and
            // the Browse button.
            theTextField.setMaximumSize( new Dimension( DCR_PANEL_WIDTH - 124, DCR_COMBO_HEIGTH ) );
            theTextField.setPreferredSize( new Dimension( DCR_PANEL_WIDTH - 124, DCR_COMBO_HEIGTH ) );
            
            BrilevelJPanel spaceTaker29 = new BrilevelJPanel();
            spaceTaker29.setMaximumSize( new Dimension( 5, 10 ) );
            spaceTaker29.setPreferredSize( new Dimension( 5, 10 ) );
            spaceTaker29.setBackground( BrilevelDefines.DCR_BACKGROUND );
                
            BrilevelJButton theBrowseButton = new BrilevelJButton( "Browse..." );
            theBrowseButton.addActionListener( new ActionListener()
            {
                // Opens a file chooser filtered to archive files, starting in the location of the
                // previous pick, and copies the chosen path into the text field.
                public void actionPerformed( ActionEvent e )
                {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter( new LTKMFileFilter( LTKMSystem.MKA_FILE_EXT ) );
                    // An empty theChooserDir means nothing has been picked yet, so the chooser
                    // opens in its default directory.
                    if ( !theChooserDir.equals( new String( "" ) ) )
                    {
                        chooser.setCurrentDirectory( new File( theChooserDir ) );
                    }

                    // 0 is JFileChooser.APPROVE_OPTION; on cancel, neither the field nor the
                    // remembered path changes.
                    if ( 0 == chooser.showOpenDialog(null) )
                    {
                        theTextField.setText( chooser.getSelectedFile().getPath() );
                        // Stores the file's full path; JFileChooser.setCurrentDirectory uses the
                        // parent when given a non-directory, so the next Browse opens in that
                        // file's folder.
                        theChooserDir = new String( chooser.getSelectedFile().getPath() );
                    }
                }
            } );
            
            theKABrowsePanel.add( theTextField );
            theKABrowsePanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theKABrowsePanel.add( spaceTaker29 );
            theKABrowsePanel.add( theBrowseButton );
                
            BrilevelJPanel spaceTaker21 = new BrilevelJPanel();
            spaceTaker21.setMaximumSize( new Dimension( DCR_PANEL_WIDTH, 10 ) );
            spaceTaker21.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, 10 ) );
            spaceTaker21.setBackground( BrilevelDefines.DCR_BACKGROUND );

            BrilevelJPanel theKALabelPanel = new BrilevelJPanel();
            theKALabelPanel.setLayout( new BoxLayout( theKALabelPanel, BoxLayout.X_AXIS ));
            theKALabelPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
                
            BrilevelJLabel theLabel = new BrilevelJLabel("Passphrase:  ");
            theLabel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            
            thePassph = new BrilevelJPasswordField();
            thePassph.setText( "" );
            thePassph.setMaximumSize( new Dimension( DCR_PANEL_WIDTH - 124, DCR_COMBO_HEIGTH ) );
            thePassph.setPreferredSize( new Dimension( DCR_PANEL_WIDTH - 124, DCR_COMBO_HEIGTH ) );
            
            theKALabelPanel.add( theLabel );
            theKALabelPanel.add( thePassph );
            
            theKeyArchiveTopPanel.add(theKAInstructionsPanel);
            theKeyArchiveTopPanel.add(theKABrowsePanel);
            theKeyArchiveTopPanel.add(spaceTaker21);
            theKeyArchiveTopPanel.add(theKALabelPanel);
                
            theKeyArchiveTopPanel.setBorder(  BorderFactory.createRaisedBevelBorder() );
                
            BrilevelJPanel theKeyArchiveBottomPanel = new BrilevelJPanel();
            theKeyArchiveBottomPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
            theKeyArchiveBottomPanel.setLayout( new BoxLayout( theKeyArchiveBottomPanel, BoxLayout.X_AXIS ));
            theKeyArchiveBottomPanel.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            theKeyArchiveBottomPanel.setMinimumSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            theKeyArchiveBottomPanel.setMaximumSize( new Dimension( DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT + 3 ) );
            
            BrilevelJPanel spaceTaker20 = new BrilevelJPanel();
            spaceTaker20.setBackground( BrilevelDefines.DCR_BACKGROUND );
            spaceTaker20.setPreferredSize( new Dimension( DCR_PANEL_WIDTH, 10 ) );
            BrilevelJButton theNext = new BrilevelJButton( "Next" );
            theNext.addActionListener( new ActionListener()
            {
                // Two-pass handler: the first valid submission reads the source archive, and the
                // second reads the target archive and then runs the translation.
                public void actionPerformed( ActionEvent e )
                {
                    // The path must be non-empty and name an existing file; otherwise the warning
                    // at the end of this handler is shown and nothing changes.
                    if ( ( false != validateFileLocation( theTextField.getText()) ) &&
                                    ( new File( theTextField.getText() ).exists() ) )
                    {
                        // A null theSourceDKs marks the first pass; startMKbasedTranslation and
                        // resetScreen set it to null so that each run starts here.
                        if (theSourceDKs == null) // first pass
                        {
                            // The wanted IDs are the distinct encrypting master keys of theCKs, so
                            // the source archive must contain every one of them.
                            theSourceDKs = getDomainKeys( theTextField.getText(), new String( thePassph.getPassword() ), getDomainKeys( theCKs ) );
                            // On failure getDomainKeys has already told the user, and returning
                            // keeps the page and its fields for another try.
                            if ( theSourceDKs == null )
                            {
                                return;
                            }
                            theInstrArea.setText( "\n    Locate the Target Recovery Key Archive and enter" +
                                                  "\n    the passphrase to decrypt it.\n" );
                            // Clears the path and passphrase for the target archive, and also
                            // empties theDFList, which is no longer needed because theTargetDF was
                            // resolved before this page was shown.
                            resetAllText();
                            if ( kDebugFillinFields )
                            {
                                theTextField.setText( "C:\\lkm25_10\\unit-b_KeyArchive.mka" );
                                thePassph.setText( "PASSPHRASE_PLACEHOLDER" );
                            }
                        }
                        else
                        {
                            // The wanted target IDs come from the master-key mappings of the
                            // target DataFort's latest config DB backup, not from the keys being
                            // translated.
                            theTargetDKIDs = getTargetDKIDs();
                            theTargetDKs = getDomainKeys( theTextField.getText(), new String( thePassph.getPassword() ), theTargetDKIDs );
                            if ( theTargetDKs == null )
                            {
                                return;
                            }

                            theInstrArea.setText( "\n    Locate the Source Recovery Key Archive and enter" +
                                                  "\n    the passphrase to decrypt it.\n" );
                            // The prompt is reset to the source wording first, so the page reads
                            // correctly for the next run; completeTranslation then does the work
                            // and clears the key maps.
                            completeTranslation();
                            if ( !kDebugFillinFields )
                            {
                                resetAllText();
                            }
                            resetScreen();
                            setVisible( false );
                        }
                    }
                    else
                    {
                        // Reached for an empty path or a file that does not exist.
                        JOptionPane.showMessageDialog(null, "Unable to access specified file. Please try again.",
                            LTKMUI.TITLE_STRING,
                            JOptionPane.WARNING_MESSAGE );                                
                    }
                }
            } );
            theKeyArchiveBottomPanel.add( spaceTaker20 );
            theKeyArchiveBottomPanel.add( theNext );        
                
            theKeyArchivePanel.add( theKeyArchiveTopPanel );
            theKeyArchivePanel.add( theKeyArchiveBottomPanel );
            wincloser.add( theKeyArchivePanel );
            if ( kDebugFillinFields )
            {
                theTextField.setText( "C:\\lkm25_10\\unit-a_KeyArchive.mka" );
                thePassph.setText( "PASSPHRASE_PLACEHOLDER" );
            }
        }
        
        /**
         * Returns the master key IDs mapped to the target DataFort's latest config DB backup as an
         * id-to-id map, with duplicates collapsed, or null when the catalog lookup throws a
         * BrilevelException.
         */
        HashMap getTargetDKIDs()
        {
            KeyCatalog kc = theUI.parent.getKeyCatalog();
            ConfigDBToMasterKeyMapping[] m = null;
            try
            {
                ConfigDBCatalog cdbc = theUI.parent.getCDBCatalog();
                // theTargetDF must already be resolved; this reads the newest backup only, so keys
                // mapped only to older backups are not requested.
                m = kc.getAllConfigDBToMasterKeyMappingsGivenConfigDBID(cdbc.getLatestConfigDBBackupGivenDataFortID(theTargetDF.getID()).getID());
            }
            catch (BrilevelException e0)
            {
                return null;                
            }
            HashMap retval = new HashMap(m.length); 

            for ( int i = 0; i < m.length; i++ )
            {
                String id = m[i].getMasterKeyID();
                retval.put( id, id );
            }
            return retval;
        }
        
        /**
         * Returns the wizard to its target-choice page and drops all run state; theRecoveryType
         * becomes -1 and the upgrade mode becomes none, so the caller must set both again before
         * another run.
         */
        public void resetScreen()
        {
            theListPanel.setVisible( false );
            raisedEnclosedPanel.setVisible( true );
            theFinBottomPanel.setVisible( true );
            theKeyArchivePanel.setVisible( false );
            theSourceDKs = null;
            theTargetDKs = null;
            theTargetDKIDs = null;
            // Resets the card-path state machine so that the next MKReady call is handled as the
            // first one.
            theState = GETTING_FIRST_MK;
            theRecoveryType = -1;
            theUpgradeMode = UPGRADE_NONE;
            theInstrArea.setText( "\n    Locate the Source Recovery Key Archive and enter" +
                                  "\n    the passphrase to decrypt it.\n" );
        }

	public void resetAllText()
	{
            // The combo box is emptied on every call, so populateDataFortList must run again
            // before the target-choice page is usable.
            theDFList.removeAllItems();
            if ( kDebugFillinFields )
            {
                return;
            }
            thePassph.setText( "" );
            theTextField.setText( "" );
	}
        
        /**
         * Must be called before setCryptainerKeysAndDFIDForTranslation, because
         * populateDataFortList picks targets by this mode, and _translateAndInsertKeys later
         * chooses key derivation and signing by it.
         */
        public void setUpgradeMode( int mode )
        {
            theUpgradeMode = mode;
        }

    	/**
    	 * Card path: resolves the target, builds the list of domain key IDs to recover from cards,
    	 * and hands control to the card wizard.
    	 */
    	public void startTranslation() throws BrilevelException
        {
            DataFort[] alldfs = theUI.parent.getCDBCatalog().getAllDataForts();
            for ( int i = 0; i < alldfs.length; i++ )
            {
                if ( alldfs[i].getName().equals( theDFList.getSelectedItem() ) )
                {
                    theTargetDF = alldfs[i];
                    break;
                }
            }
            theSourceDKs = null;
            theTargetDKs = null;
            // Clears rather than drops the target ID map before getTargetDKIDs replaces it with a
            // new one.
            if ( theTargetDKIDs != null )
            {
                theTargetDKIDs.clear();                
            }
            theUI.parent.getKeyCatalog();

            String[] wrapper = null;
            switch ( theUpgradeMode )
            {
                // In both 1.6 upgrade modes only the encrypting key of the first cryptainer key is
                // requested for the source, followed by every target ID; for example, 2 target IDs
                // give a wrapper of length 3.
                case UPGRADE_16_TO_20:
                case UPGRADE_16_TO_20S:
                {
                    // A null result from getTargetDKIDs fails on the size call below, and the
                    // error reaches the Next handler's catch.
                    theTargetDKIDs = getTargetDKIDs();
                    
                    wrapper = new String[1 + theTargetDKIDs.size()];
                    wrapper[0] = theCKs[0].getEncryptingMasterKeyID();
                    
                    int index = 1;
                    Iterator i = theTargetDKIDs.keySet().iterator();
                    while ( i.hasNext() )
                    {
                        String id = (String)i.next();
                        wrapper[index] = id;
                        index++;                        
                    }
                    break;
                }
                // Requests every distinct source ID followed by every target ID; with 2 source and
                // 1 target ID the wrapper holds 3 entries, the sources first in map order.
                case UPGRADE_NONE:
                case UPGRADE_NAS3DCC_TO_NAS3DCCN:
                default:
                {
                    HashMap sourceDKs = getDomainKeys( theCKs );
                    theTargetDKIDs = getTargetDKIDs();
                    
                    wrapper = new String[sourceDKs.size() + theTargetDKIDs.size()];
                    int index = 0;
                    Iterator i = sourceDKs.keySet().iterator();
                    while ( i.hasNext() )
                    {
                        String id = (String)i.next();
                        wrapper[index] = id;
                        index++;                        
                    }
                    
                    i = theTargetDKIDs.keySet().iterator();
                    while ( i.hasNext() )
                    {
                        String id = (String)i.next();
                        wrapper[index] = id;
                        index++;                        
                    }
                    break;
                }
            }
                
            // Marks the card wizard as working for this wizard and gives it the IDs to collect and
            // the recovery type of the source DataFort; MKReady later reads the recovered keys
            // back from it.
            theUI.theMasterKeyArchiveGenWiz.isSlave = true;
            theUI.theMasterKeyArchiveGenWiz.theCallingMaster =
                MasterKeyArchiveWizard.KEYTRANS_WIZ;
            theUI.theMasterKeyArchiveGenWiz.setTargetMasterKeyIDs(wrapper);
            theUI.theMasterKeyArchiveGenWiz.setRecoveryType(
                decodeRecoveryType(theSourceDF));
            setVisible(false);
            theUI.theMasterKeyArchiveGenWiz.setVisible(true);
        }
        
        /**
         * Maps the DataFort's crypto version to the recovery type code used across this class:
         * 1503 selects the 2.0S decrypt and signature, 1504 the 3.0 DCC ones, 1502 the 2.0
         * signature and 1501 the attribute signature; the first matching check wins.
         */
        public static int decodeRecoveryType( DataFort df )
        {
            if (df.isCrypto2_0())
            {
                return 1502;
            }
            else if (df.isCrypto2_0S())
            {
                return 1503;
            }
            else if (df.isCrypto30DCC())
            {
                return 1504;
            }
            return 1501;            
        }
	/**
	 * Gathers the keys the card wizard recovered, and either finishes the translation, asks for
	 * the missing side's cards, or aborts when neither side is complete.
	 */
	public void MKReady()
	{
            // Recomputed on each call from theCKs, so it always reflects every distinct source
            // encrypting key.
            HashMap sourceids = getDomainKeys( theCKs );
            if ( theState == GETTING_FIRST_MK )
            {
                // Each ID the card wizard can return a key for goes into theSourceDKs, which is
                // created lazily so that null still means nothing was found.
                Iterator i = sourceids.keySet().iterator();      
                while ( i.hasNext() )
                {
                    String dkid = (String)i.next();
                    String dk = theUI.theMasterKeyArchiveGenWiz.getMasterKeyGivenMKID(
                        dkid);
                    if (dk != null)
                    {
                        if (theSourceDKs == null)
                        {
                            theSourceDKs = new HashMap();
                        }
                        theSourceDKs.put(dkid, dk);
                    }
                }
            
                // theTargetDKIDs must have been filled by startTranslation; the target keys are
                // gathered the same way as the source keys.
                i = theTargetDKIDs.keySet().iterator();
                while ( i.hasNext() )
                {
                    String dkid = (String)i.next();
                    String dk = theUI.theMasterKeyArchiveGenWiz.getMasterKeyGivenMKID(
                        dkid);
                    if (dk != null)
                    {
                        if (theTargetDKs == null)
                        {
                            theTargetDKs = new HashMap();
                        }
                        theTargetDKs.put(dkid, dk);                    
                    }
                }            
            
                // The card wizard is released and reset to its first screen before deciding, so
                // each branch below starts from a clean wizard.
                theUI.theMasterKeyArchiveGenWiz.isSlave = false;
                theUI.theMasterKeyArchiveGenWiz.theState = MasterKeyArchiveWizard.CHOOSE_CARDS;
                theUI.theMasterKeyArchiveGenWiz.showFirstScreen();
                theUI.theMasterKeyArchiveGenWiz.setVisible( false );
            
                // A side counts as ready only when every wanted ID produced a key; for example, 2
                // of 3 source keys leaves sourceReady false.
                boolean sourceReady = false;
                if (theSourceDKs != null)
                {
                    sourceReady = (sourceids.size() == theSourceDKs.size());
                }
                boolean targetReady = false;
                if (theTargetDKs != null)
                {
                    targetReady = (theTargetDKIDs.size() == theTargetDKs.size());
                }
                
                if ( sourceReady && targetReady )
                {
                    completeTranslation();
                }
                else if (!sourceReady && targetReady)
                {
                    theState = GETTING_SECOND_MK;
                    theUI.theMasterKeyArchiveGenWiz.isSlave = true;
                    theUI.theMasterKeyArchiveGenWiz.theCallingMaster =
                        MasterKeyArchiveWizard.KEYTRANS_WIZ;
                    theUI.theMasterKeyArchiveGenWiz.resetAllText();
                
                    String[] wrapper = new String[sourceids.size()];
                    wrapper = (String[])sourceids.keySet().toArray( wrapper );
                    theUI.theMasterKeyArchiveGenWiz.setRecoveryType(
                        decodeRecoveryType(theSourceDF));
                    theUI.theMasterKeyArchiveGenWiz.setTargetMasterKeyIDs( wrapper );
                    setVisible( false );
                    theUI.theMasterKeyArchiveGenWiz.setVisible( true );                
                }
                else if (sourceReady && !targetReady)
                {
                    theState = GETTING_SECOND_MK;
                    theUI.theMasterKeyArchiveGenWiz.isSlave = true;
                    theUI.theMasterKeyArchiveGenWiz.theCallingMaster =
                        MasterKeyArchiveWizard.KEYTRANS_WIZ;
                    theUI.theMasterKeyArchiveGenWiz.resetAllText();
                
                    String[] wrapper = new String[theTargetDKIDs.size()];
                    wrapper = (String[])theTargetDKIDs.keySet().toArray( wrapper );
                    theUI.theMasterKeyArchiveGenWiz.setRecoveryType(
                        decodeRecoveryType(theTargetDF));
                    theUI.theMasterKeyArchiveGenWiz.setTargetMasterKeyIDs( wrapper );
                    setVisible( false );
                    theUI.theMasterKeyArchiveGenWiz.setVisible( true );
                }
                else
                {
                    JOptionPane.showMessageDialog(this,
                        "An error that cannot be recovered from has taken place. If you are using Recovery Cards,\n it is likely that the Cards associated with the 2 DataForts were inserted in incorrect order.\nPlease start the procedure again.",
                        LTKMUI.TITLE_STRING,
                        JOptionPane.ERROR_MESSAGE);                    
                    theUI.setEnabled(true);
                    setVisible(false);
                    return;
                }
            }
            else if ( theState == GETTING_SECOND_MK )
            {
                if ( theTargetDKs == null )
                {
                    Iterator i = theTargetDKIDs.keySet().iterator();
                    while ( i.hasNext() )
                    {
                        String dkid = (String)i.next();
                        String dk = theUI.theMasterKeyArchiveGenWiz.getMasterKeyGivenMKID( dkid );
                        if ( dk != null )
                        {
                            if ( theTargetDKs == null )
                            {
                                theTargetDKs = new HashMap();
                            }
                            theTargetDKs.put( dkid, dk );
                        }
                    }
                }
                else
                {
                    Iterator i = sourceids.keySet().iterator();
                    while ( i.hasNext() )
                    {
                        String dkid = (String)i.next();
                        String dk = theUI.theMasterKeyArchiveGenWiz.getMasterKeyGivenMKID( dkid );
                        if ( dk != null )
                        {
                            if ( theSourceDKs == null )
                            {
                                theSourceDKs = new HashMap();
                            }
                            theSourceDKs.put( dkid, dk );
                        }
                    }                    
                }
                
                // The card wizard is reset again, and then the translation runs with whatever keys
                // were collected.
                theUI.theMasterKeyArchiveGenWiz.isSlave = false;
                theUI.theMasterKeyArchiveGenWiz.theState = MasterKeyArchiveWizard.CHOOSE_CARDS;
                theUI.theMasterKeyArchiveGenWiz.showFirstScreen();
                theUI.theMasterKeyArchiveGenWiz.setVisible( false );
                theUI.theMasterKeyArchiveGenWiz.resetAllText();
                completeTranslation();                
            }
        }
        

	/**
	 * Runs the translation and reports the outcome; whether it succeeds or fails, the key maps are
	 * cleared and theUI is re-enabled in the finally block.
	 */
	public void completeTranslation()
	{
            try
            {
				// Keys are committed one transaction each, so if a later key fails, the keys
				// before it stay stored.
				translateAndInsertKeys();
                JOptionPane.showMessageDialog(this, "Key Translation successful.",
                    LTKMUI.TITLE_STRING,
                    JOptionPane.INFORMATION_MESSAGE );
                // Only a successful run returns the wizard to its first page here.
                resetScreen();                
            }
            catch ( Exception f )
            {
                JOptionPane.showMessageDialog( null,
                "Error translating keys. Please try again.",
                LTKMUI.TITLE_STRING,
                JOptionPane.WARNING_MESSAGE );                                
                if ( !( f instanceof BrilevelException ) )
                {
                    theUI.getAuditor().log( Level.WARNING, "Error initiating translation process.", f );
                }
            }
	    finally
	    {
                // Runs even after a failure, so the decrypted domain keys are not kept in the maps
                // after the attempt.
                zeroizeMKs();
	     	theUI.setEnabled(true);
	    }
	}


	/**
	 * Primes a run: resolves the source DataFort, stores the keys, fills the target list according
	 * to the current upgrade mode, and records the recovery type that selects the decrypt and
	 * signature scheme.
	 */
	public void setCryptainerKeysAndDFIDForTranslation( CryptainerKey[] cks, String dfid, int recType )
	    throws BrilevelException
	{   
            theSourceDF = theUI.parent.getCDBCatalog().getDataFortGivenID( dfid );
            theCKs = cks;
            populateDataFortList();
            // The source name is shortened by trimAndAddDots with a limit of 10 so that the label
            // fits the row.
            theDFLabel.setText( "    Translate the Keys from " + BrilevelStringUtils.trimAndAddDots( theSourceDF.getName(), 10 ) + " to   " );
            theListPanel.setVisible( true );
            theRecoveryType = recType;    
	}

	/**
	 * Decides which DataFort type pairs allow a plain translation: equal types always do, and
	 * besides that only 2 to 4, 3 to 6, 3 to 9 and 6 to 9. The rule is one-way, so source 4 with
	 * target 2 gives false.
	 */
	private boolean isKeyTranslatable( int sourceDFType, int targetDFType )
	{
            if ( sourceDFType == targetDFType )
            {
                return true;
            }

            switch ( sourceDFType )
            {
                case 2:
                {
                    if ( 4 == targetDFType )
                    {
                        return true;
                    }
                    break;
                }
                case 3:
                {
                    if ( 6 == targetDFType ||
                         9 == targetDFType )
                    {
                        return true;
                    }
                    break;
                }
                case 6:
                {
                    if ( 9 == targetDFType )
                    {
                        return true;
                    }
                    break;
                }
                // Any source type not listed above allows only a target of the same type, which
                // was handled by the first check.
                default:
                {
                    return false;
                }
		    }
            return false;
        }

        /**
         * Refills the target combo box with every DataFort other than the source that the current
         * upgrade mode accepts; an upgrade mode with no branch below adds nothing.
         */
        public void populateDataFortList() throws BrilevelException
        {
            theDFList.removeAllItems();
            ConfigDBCatalog catalog = theUI.parent.getCDBCatalog();
            DataFort[] alldfs = catalog.getAllDataForts();
            for ( int i = 0; i < alldfs.length; i++ )
            {
                if ( alldfs[i].getID().equals( theSourceDF.getID() ) )
                {
                    continue;
                }    
                // With no upgrade, the pair rules of isKeyTranslatable apply.
                if ( theUpgradeMode == UPGRADE_NONE )
                {
                    if ( isKeyTranslatable( theSourceDF.getType(), alldfs[i].getType() ) )
                    {
                        theDFList.addItem(alldfs[i].getName());
                    }
                }
                else if ( theUpgradeMode == UPGRADE_16_TO_20 )
                {
                    // A 1.6-to-2.0 upgrade accepts only a type-4 source with type-5 targets.
                    if ( ( theSourceDF.getType() == 4 ) &&
                         ( alldfs[i].getType() == 5 ) )
                    {
                        theDFList.addItem(alldfs[i].getName());
                    }
                }
                else if ( theUpgradeMode == UPGRADE_16_TO_20S )
                {
                    // In the 2.0S upgrade, a source of type 6, 3 or 9 pairs with type-7 targets,
                    // and a type-5 source pairs with type-12 or type-11 targets.
                    if ( ( ( theSourceDF.getType() == 6 ) ||
                           ( theSourceDF.getType() == 3 ) ||
                           ( theSourceDF.getType() == 9 ) 
                         ) &&
                         ( alldfs[i].getType() == 7 ) 
                       )
                    {
                        theDFList.addItem(alldfs[i].getName());
                    }
                    else if ( ( theSourceDF.getType() == 5 ) &&
                              ( ( alldfs[i].getType() == 12 ) ||
                                ( alldfs[i].getType() == 11 ) ) )
                    {
                        theDFList.addItem(alldfs[i].getName());                        
                    }
                }
                else if ( theUpgradeMode == UPGRADE_NAS3DCC_TO_NAS3DCCN )
                {
                    // This upgrade checks only the target type, so every type-12 DataFort other
                    // than the source is listed.
                    if ( ( alldfs[i].getType() == 12 ) )
                    {
                        theDFList.addItem(alldfs[i].getName());
                    }
                }
            }
        }
        
        static final byte[] ZEROSIG = new byte[32];
        static final String BLANK_CKID = 
        	"0000000000000000000000000000000000000000";
        /**
         * Also the size of each re-encrypted key buffer; in hex the key is 128 characters.
         */
        static final int PLAINTEXT_CK_SIZE = 64; // 512 bits
        static final int AES_KEY_SIZE = 32; // 256 bits
        /**
         * Domain keys carry their signing half from byte 32, so the signature helpers copy bytes
         * 32..64 of a 64-byte domain key.
         */
        static final int SIGN_KEY_OFFSET = 32;
        static final byte MU_KEYID_SIGNED_WITH_SHA1_HMAC_FORMAT = 0;
        static final byte MU_KEYID_SIGNED_WITH_SHA256_HMAC_FORMAT = 1;
        static final byte MU_KEYID_DCC_KEY_HASHED_BY_SW = 2;

        /**
         * The modification lock is held across the whole batch and released in finally, even when
         * a key fails.
         */
        public void translateAndInsertKeys() throws BrilevelException
        {
            DatabaseManager.getModificationLock( "LTKMExport_ImportXMLProcess" );
            try
            {
                _translateAndInsertKeys();
            }
            finally
            {
                DatabaseManager.releaseModificationLock();
            }
        }

        /**
         * For each cryptainer key: decrypt it under its source domain key (unless it is all
         * zeros), derive material if upgrading, re-encrypt it under the matching target key,
         * compute the target signature, and insert everything in one transaction.
         */
        private final void _translateAndInsertKeys() throws BrilevelException
        {
            String targetCDBID = theUI.parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID( theTargetDF.getID() ).getID();
            // Each key gets row ID base + index; with a base of 500 and three keys, the IDs are
            // 500, 501 and 502.
            long keyIDToUse = theUI.parent.getKeyCatalog().getBaseKeyIDToUse();
            KeyCatalog kc = theUI.parent.getKeyCatalog();
            for ( int i = 0; i < theCKs.length; i++ )
            {
                byte[] clearck = null;
                byte[] reencck = new byte[PLAINTEXT_CK_SIZE];
                CryptainerKey ck = theCKs[i];
                byte[] ckbytes = ck.getKey().getKey();
                String sourceDKID = ck.getEncryptingMasterKeyID();
                // theSourceDKs must hold every source ID, which the archive and card paths both
                // check before translating.
                String sourceDK = (String)theSourceDKs.get( sourceDKID );
                String targetDKID = null;
                // An all-zero key is carried over as zeros instead of being decrypted; see the
                // else branch below.
                boolean zeroes = BrilevelArrayUtils.isByteArrayAllZeros( ckbytes );
                if ( !zeroes )
                {
                    clearck = decryptKey( sourceDK, ckbytes, theRecoveryType );
                    // rebuild the second half of the clear key from a hash of its first half
                    switch ( theUpgradeMode )
                    {
                        // For a 1.6-to-2.0 upgrade, bytes 32..52 become the first 20 bytes of
                        // SHA-256 over clear[0..32) followed by 0x01 0x00, and bytes 52..64 keep
                        // their decrypted value.
                        case UPGRADE_16_TO_20:
                        {
                            generateKeyMaterial( clearck, 0, 32, clearck, 32, 20 );
                            break;
                        }
                        case UPGRADE_16_TO_20S:
                        {
                            // A 3.0 DCC target keeps the decrypted second half unchanged; any
                            // other 2.0S target gets all 32 bytes replaced by the hash.
                            if ( theTargetDF.isCrypto30DCC() )
                            {
                                break;
                            }
                            generateKeyMaterial( clearck, 0, 32, clearck, 32, 32 );
                            break;
                        }
                        case UPGRADE_NAS3DCC_TO_NAS3DCCN:
                        {
                            generateKeyMaterial( clearck, 0, 32, clearck, 32, 32 );
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // The single-target scheme is used with no upgrade and a recovery type below
                    // 1503 (1501, 1502, or -1 after a reset), and for the 1.6-to-2.0 upgrade.
                    if ( ( theUpgradeMode == UPGRADE_NONE && theRecoveryType < 1503 ) ||
                         theUpgradeMode == UPGRADE_16_TO_20 )
                    {
                        if ( theTargetDKIDs.size() != 1 )
                        {
                            theUI.parent.getAuditor().log( "1.6 or 2.0 target has multiple dks: " + theTargetDKIDs.size() );
                        }
                        // Takes the first entry in HashMap order; with more than one target ID,
                        // which one is used is not defined, so the count is logged above. Keys and
                        // values are the same ID.
                        Iterator x = theTargetDKIDs.entrySet().iterator();
                        targetDKID = (String)( (Map.Entry)x.next() ).getValue();
                        boolean success = ConfigDBReader.getEncryptedKey( (String)theTargetDKs.get( targetDKID ),
                            clearck, reencck );
                        if ( !success )
                        {
                            throw new BrilevelException( "Error decrypting target Crypto 2S key" );
                        }
                    }
                    else
                    {
                        // Other modes pick the target key whose ID shares the source ID's prefix;
                        // see findMatchingDomainKey.
                        targetDKID = findMatchingDomainKey( sourceDKID, theTargetDKs );
                        if ( targetDKID == null )
                        {
                            throw new BrilevelException( "No equivalent for " + sourceDKID + " found in target." );
                        }
                        boolean success = false;
                        String targetDK = (String)theTargetDKs.get( targetDKID );
                        // The encryption call follows the target's crypto version rather than the
                        // recovery type.
                        if ( theTargetDF.isCrypto30DCC() )
                        {
                            success = ConfigDBReader.getEncryptedKey3DCC( targetDK, clearck, reencck );
                        }
                        else
                        {
                            success = ConfigDBReader.getEncryptedKey2S( targetDK, clearck, reencck );
                        }
                        if ( !success )
                        {
                            throw new BrilevelException( "Error decrypting target Crypto 2S key" );
                        }
                    }
                }
                else
                {
                    // Placeholder keys get a zero clear key and a zero re-encrypted key, so no key
                    // material is created for them.
                    zeroes = true;
                    clearck = new byte[PLAINTEXT_CK_SIZE];
                    BrilevelArrayUtils.zeroize( reencck );
                    // For type 1501 with no upgrade, the stored signature is recomputed under the
                    // source DataFort's latest backup and source key, and a mismatch stops the
                    // whole batch.
                    if ( theUpgradeMode == UPGRADE_NONE && theRecoveryType == 1501 )
                    {
                        BrilevelKey key = ck.getKey();
                        byte[] signature = recomputeSignatureForKey(
                            theUI.parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID( theSourceDF.getID() ),
                            ck.getID(), key, key.getKey(), sourceDKID, KeyCatalog.stringToByteArray( sourceDK ) );
                        if ( !KeyCatalog.stringify( key.getSignature() ).equals( KeyCatalog.stringify( signature ) ) )
                        {
                            throw new BrilevelException( "Signatures did not match for " + ck.getID() + ", " +
                                "saved sig: " + KeyCatalog.stringify( key.getSignature() ) + ". " +
                                "comp  sig: " + KeyCatalog.stringify( signature ) );
                        }
                    }
                    targetDKID = findMatchingDomainKey( sourceDKID, theTargetDKs );
                    if ( targetDKID == null )
                    {
                        throw new BrilevelException( "No equivalent for " + sourceDKID + " found in target." );
                    }
                }

                // One transaction per key: everything up to endTransaction below is rolled back
                // together if any step fails.
                theUI.parent.getDBManager().startTransaction();
                try
                {
                    String ckidToUse = getCryptainerKeyIDToInsert( ck.getID(), theUpgradeMode, theTargetDF );
                    // The new mapping is one version past the latest for this config DB and key
                    // ID; a key ID never seen before presumably yields a starting version from the
                    // catalog.
                    long version = kc.getLatestVersionOfCDBIDAndCKID( targetCDBID, ckidToUse );
                    kc.insertConfigDBCKMappingInfo( targetCDBID, theTargetDF.getID(), ckidToUse, version + 1,
                        ConfigDBToCryptainerKeyMapping.STATUS_TRANSLATED );
                    // Links the possibly renamed key ID to the target domain key and to the row ID
                    // under which insertBrilevelKey stores this key below.
                    kc.insertCryptainerKeyMasterKeyMappingInfo( ckidToUse, targetDKID, keyIDToUse + i );
                    boolean differentID = !ckidToUse.equals( ck.getID() );
                    // When the upgrade renamed the key ID, the new ID must be tied to the same
                    // cryptainer as the old one; only the first cryptainer is used, with warnings
                    // for several or none.
                    if ( differentID )
                    {
                        String[] ckids = { ck.getID() };
                        String[] cryptids = kc.getCryptainerIDsGivenCryptainerKeyIDs( ckids );
                        if ( cryptids != null && cryptids.length != 0 )
                        {
                            if ( cryptids.length > 1 )
                            {
                                theUI.getAuditor().warning( ckids[0] +
                                    " has multiple cryptainer mappings. Mapping translated ck " +
                                    ckidToUse + " to " + cryptids[0] + "." );
                            }
                            kc.insertCryptainerCKMappingInfo( cryptids[0], ckidToUse, version + 1 );
                        }
                        else
                        {
                            theUI.getAuditor().warning( ckids[0] +
                                " has no cryptainer mappings. Mapping translated ck " + ckidToUse +
                                " to nothing." );
                        }
                    }
                    kc.insertTranslatedCryptainerGivenCryptainerKeyID( targetCDBID, ckidToUse );
                    BrilevelKey key = ck.getKey();
                    byte[] targetDK = KeyCatalog.stringToByteArray( (String)theTargetDKs.get( targetDKID ) );
                    byte[] signature = null;
                    String valueToBeSigned = "";
                    String insertVal = "";
                    // Each mode and type stores either the raw re-encrypted key or a combined hex
                    // value, with the signature that scheme needs.
                    if ( theUpgradeMode == UPGRADE_NONE )
                    {
                        switch ( theRecoveryType )
                        {
                            // Attribute-signature scheme: the signature is computed under the
                            // target DataFort's vault-derived signing key and covers the new key
                            // ID and target key ID.
                            case 1501:
                            {
                                signature = recomputeSignatureForKey( ckidToUse, key, reencck, targetDKID, targetDK );
                                kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(), reencck, signature,
                                    key.getR1R2(), key.getTimestamp(), key.getMeta() );
                                break;
                            }
                            case 1502:
                            {
                                // Placeholder keys get an all-zero signature instead of a computed
                                // one.
                                if ( zeroes )
                                {
                                    signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                                }
                                else
                                {
                                    signature = recomputeSignatureForKey_2_0( ckidToUse, reencck, targetDK );
                                }
                                kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(), reencck, signature,
                                    key.getR1R2(), key.getTimestamp(), key.getMeta() );
                                break;
                            }
                            case 1503:
                            {
                                // The stored value is the hex concatenation ID(20 bytes) + 12 zero
                                // bytes + key(64) + signature(32) = 128 bytes; the first 96 bytes
                                // match the message that calculateSignatureFromKeyAttributes_2_0S
                                // signs. A placeholder uses 32 zero bytes in place of the ID and
                                // padding.
                                if ( zeroes )
                                {
                                    valueToBeSigned = "00000000000000000000000000000000" +
                                        "00000000000000000000000000000000" +
                                        KeyCatalog.stringify( reencck );
                                    signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                                }
                                else
                                {
                                    valueToBeSigned = ckidToUse + "000000000000000000000000" +
                                        KeyCatalog.stringify( reencck );
                                    signature = recomputeSignatureForKey_2_0S( ckidToUse, reencck, targetDK );
                                }
                                insertVal = valueToBeSigned + KeyCatalog.stringify( signature );
                                kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(),
                                    KeyCatalog.stringToByteArray( insertVal ), signature, key.getR1R2(),
                                    key.getTimestamp(), key.getMeta() );
                                break;
                            }
                            case 1504:
                            {
                                // Same 128-byte layout as type 1503, signed with the 3.0 DCC
                                // helper.
                                if ( zeroes )
                                {
                                    valueToBeSigned = "00000000000000000000000000000000" +
                                        "00000000000000000000000000000000" +
                                        KeyCatalog.stringify( reencck );
                                    signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                                }
                                else
                                {
                                    valueToBeSigned = ckidToUse + "000000000000000000000000" +
                                        KeyCatalog.stringify( reencck );
                                    signature = recomputeSignatureForKey_3_0DCC( ckidToUse, reencck, targetDK );
                                }
                                insertVal = valueToBeSigned + KeyCatalog.stringify( signature );
                                kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(),
                                    KeyCatalog.stringToByteArray( insertVal ), signature, key.getR1R2(),
                                    key.getTimestamp(), key.getMeta() );
                                break;
                            }
                            default:
                            {
                                throw new BrilevelException( "Crypto version not set." );
                            }
                        }
                    }
                    else if ( theUpgradeMode == UPGRADE_16_TO_20 )
                    {
                        if ( zeroes )
                        {
                            signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                        }
                        else
                        {
                            // theCKs[i].getID() equals ckidToUse in this mode, because
                            // getCryptainerKeyIDToInsert changes IDs only for the 2.0S and NAS3DCC
                            // upgrades.
                            signature = recomputeSignatureForKey_2_0( theCKs[i].getID(), reencck, targetDK );
                        }
                        kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(), reencck, signature,
                            key.getR1R2(), key.getTimestamp(), key.getMeta() );
                    }
                    else if ( theUpgradeMode == UPGRADE_16_TO_20S )
                    {
                        int flags = key.getFlags();
                        if ( zeroes )
                        {
                            // Placeholder keys in this upgrade also get flag bit 0x100 set on top
                            // of the source key's flags.
                            flags |= 0x100;
                            signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                            valueToBeSigned = "00000000000000000000000000000000" +
                                "00000000000000000000000000000000" +
                                KeyCatalog.stringify( reencck );
                        }
                        else
                        {
                            valueToBeSigned = ckidToUse + "000000000000000000000000" +
                                KeyCatalog.stringify( reencck );
                            // The signing helper follows the target's crypto version, matching the
                            // choice made when encrypting above.
                            if ( theTargetDF.isCrypto30DCC() )
                            {
                                signature = recomputeSignatureForKey_3_0DCC( ckidToUse, reencck, targetDK );
                            }
                            else
                            {
                                signature = recomputeSignatureForKey_2_0S( ckidToUse, reencck, targetDK );
                            }
                        }
                        insertVal = valueToBeSigned + KeyCatalog.stringify( signature );
                        // The R1R2 value is zero-padded into a 128-byte buffer; a source value
                        // longer than 128 bytes would make arraycopy throw and fail this key.
                        byte[] extendedr1r2 = new byte[128];
                        System.arraycopy( key.getR1R2(), 0, extendedr1r2, 0, key.getR1R2().length );
                        kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), flags,
                            KeyCatalog.stringToByteArray( insertVal ), signature, extendedr1r2, key.getTimestamp(),
                            key.getMeta() );
                    }
                    else
                    {
                        // Any mode other than the four handled here is rejected before anything is
                        // inserted for this key.
                        if ( theUpgradeMode != UPGRADE_NAS3DCC_TO_NAS3DCCN )
                        {
                            throw new BrilevelException( "Crypto upgrade mode not set." );
                        }
                        if ( zeroes )
                        {
                            valueToBeSigned = "00000000000000000000000000000000" +
                                "00000000000000000000000000000000" +
                                KeyCatalog.stringify( reencck );
                            signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
                        }
                        else
                        {
                            valueToBeSigned = ckidToUse + "000000000000000000000000" +
                                KeyCatalog.stringify( reencck );
                            signature = recomputeSignatureForKey_2_0S( ckidToUse, reencck, targetDK );
                        }
                        insertVal = valueToBeSigned + KeyCatalog.stringify( signature );
                        kc.insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(),
                            KeyCatalog.stringToByteArray( insertVal ), signature, key.getR1R2(), key.getTimestamp(),
                            key.getMeta() );
                    }
                    // Commits before logging, so the log line is written only for keys that were
                    // actually stored.
                    theUI.parent.getDBManager().endTransaction();
                    theUI.parent.getAuditor().log( "Key (CKID: " + ckidToUse + " ) translated from (DKID: " +
                        sourceDKID + ") to (DKID: " + targetDKID + ")." );
                }
                catch ( Exception t )
                {
                    // Rolls back only when a transaction is still open, then rethrows a generic
                    // BrilevelException that names the key, which ends the batch at this key.
                    if ( theUI.parent.getDBManager().inTransaction() )
                    {
                        theUI.parent.getDBManager().rollback();
                    }
                    if ( t instanceof BrilevelException )
                    {
                        theUI.parent.getAuditor().log( Level.WARNING,
                            "Key (CKID: " + ck.getID() + ") translation failed." );
                    }
                    else
                    {
                        theUI.parent.getAuditor().log( Level.WARNING,
                            "Key (CKID: " + ck.getID() + ") translation failed.", t );
                    }
                    throw new BrilevelException( "Key (CKID: " + ck.getID() + ") translation failed." );
                }
            }
        }

    /**
     * Reused between calls and grown when a longer seed arrives; it is zeroed after each use, so
     * no seed bytes stay in it between calls.
     */
    private byte[] m_seed = new byte[ 34 ]; // our strings should be this long
    private byte[] m_sha_output = new byte[ 32 ]; // SHA-256 output is 32 bytes

    /**
     * Writes destLength bytes of SHA-256(seed[seedOffset..seedOffset+seedLength) || 0x01 || 0x00)
     * into dest at destOffset; destLength must be at most 32. Callers pass the same array, reading
     * [0,32) and writing from 32 on, so the ranges do not overlap.
     */
    private void generateKeyMaterial( byte[] seed, 
                          int seedOffset, 
                          int seedLength, 
                          byte[] dest, 
                          int destOffset, 
                          int destLength )
    {
        try
        {
            if ( m_seed.length < ( seedLength + 2 ) )
            {
                m_seed = new byte[seedLength + 2];
            }

            System.arraycopy( seed, 
                              seedOffset, 
                              m_seed, 
                              0, 
                              seedLength );

            // The two suffix bytes go right after the seed, and only seedLength + 2 bytes are
            // hashed, so extra capacity in m_seed does not affect the result.
            m_seed[ seedLength + 0 ] = 0x01;
            m_seed[ seedLength + 1 ] = 0x00;

            if ( false == sha256( m_seed, 
                                  seedLength + 2, 
                                  m_sha_output ) )
            {
                throw new BrilevelException( "sha256 failed." );
            }
        
            System.arraycopy( m_sha_output, 
                              0, 
                              dest, 
                              destOffset, 
                              destLength );
        }
        finally
        {
            // Runs on both success and failure, clearing the seed copy and the hash output.
            BrilevelArrayUtils.zeroize( m_seed );
            BrilevelArrayUtils.zeroize( m_sha_output );
            
        }
    }    

	/**
	 * Used only in the fallback of findMatchingDomainKey, where a source ID with the first prefix
	 * may map to a target ID with the second.
	 */
	public static String MASTERKEY_KEYID_START = "02000000";
	public static String GLOBALDK_KEYID_START = "02000601";

	/**
	 * Returns the first ID in possibilities that starts with the first 8 characters of dk, or
	 * failing that a global domain key for a master key, or null; an ID shorter than 8 characters
	 * throws.
	 */
	public static String findMatchingDomainKey( String dk, HashMap possibilities ) 
	{
			String flags = dk.substring(0,8);
			System.out.println( "looking for match to " + dk );
			// Returns on the first match in HashMap order, so if several target IDs share the
			// prefix, which one is returned is not defined.
			Iterator i = possibilities.keySet().iterator();
			while ( i.hasNext() )
			{
				String dkid = (String)i.next();
				if ( dkid.startsWith( flags ) )
				{
					return dkid;
				}
			}
			// no prefix match: a master key may map to a global domain key
			if ( dk.startsWith( MASTERKEY_KEYID_START ) )
			{
				i = possibilities.keySet().iterator();
				while ( i.hasNext() )
				{
					String dkid = (String)i.next();
					if ( dkid.startsWith( GLOBALDK_KEYID_START ) )
					{
						return dkid;
					}
				}
			}
		
		return null;
	}
	
    /**
     * Source and target DataForts of the current run; the target is resolved from the combo box
     * selection by name.
     */
    private DataFort theSourceDF;
    private DataFort theTargetDF;
    private CryptainerKey[] theCKs;

    /**
     * Recomputes the attribute signature using the given backup's vault and signing keys; at its
     * one call in this class it receives the source backup and source domain key, to check a key's
     * saved signature.
     */
    public byte[] recomputeSignatureForKey( ConfigDBBackup cdb, String ckid, BrilevelKey sourcekey,
		byte[] recenckey,
		String targetDKID,
		byte[] targetDK )
    {
		// The timestamp, algorithm version, flags, R1R2 and meta all come from the stored key, so
		// only the ID, domain key ID and encrypted blob can differ from the saved signature's
		// inputs.
		long cachedTimestamp = sourcekey.getTimestamp();
		byte[] targetVaultKey = new byte[VAULT_KEY_SIZE];
		byte[] targetSigningKey = new byte[SIGNING_KEY_SIZE];

        // The domain key unwraps the backup's vault key, which in turn unwraps the signing key;
        // both must succeed for the signature to match the stored one.
        recoverVaultKey( targetDK, cdb.getEncryptedVaultKey(), targetVaultKey ); 

        recoverSigningKey( targetVaultKey,
	      cdb.getVaultR1R2(),
	      cdb.getEncryptedSigningKey(),
	      targetSigningKey,
	      cdb.getEncryptedSigningKey().length );

        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
		calculateSignatureFromKeyAttributes
		( 
			targetSigningKey, 
			ckid,
			targetDKID, 
			sourcekey.getAlgVersion(), 
			sourcekey.getFlags(), 
			recenckey, 
			sourcekey.getR1R2(),
			cachedTimestamp,
			sourcekey.getMeta(),
		   signature
	   ); 

	   System.out.println( "cachedTimestamp: " + cachedTimestamp );
        return signature;        
    }
    
    /**
     * Decrypts a 64-byte key with the scheme chosen by recovery type: 1503 uses the 2.0S call,
     * 1504 the 3.0 DCC call, and any other value the original call. A failed decrypt throws, so
     * only a fully decrypted key is returned.
     */
    private static final byte[] decryptKey( String dk, byte[] ckbytes, int recoveryType )
    {
			// now decrypt to the current key...
	        boolean success = false;
	        // Sized to the plaintext key; the caller derives and re-encrypts from this buffer.
	        byte[] retval = new byte[PLAINTEXT_CK_SIZE];

			switch (recoveryType)
			{
			case 1503:
			{
				byte[] testkey = new byte[64];
				System.out.println("testing 2s decrypt");
				boolean testsuccess = ConfigDBReader.getDecryptedKey2S(
					"4BBDEFEAB4007B2148FF757653C0185092ECC1784596D716111341421AD5504BAD91F429987E1FD38FD4C05BB4F38B0D7C435318F3BB2F109306E49C9D50BE98",
					KeyCatalog.stringToByteArray("01000601706629b042fe63430f2c65f51cfe248400000000000000000000000080e72a381684dbe0e02c5611365ecbf7f29aeb5e4b42cb831cf58a935763eddecdf0fa2fd290119a5ea84428725eccf267751190e0b5de937d4cdab7a1640636427fa0e7a513644af04928c5d27b768942b0458e22d84f38aaf93ea41d372eea"),
					testkey);
				if (!testsuccess)
				{
				System.out.println("test key results: " + KeyCatalog.stringify(testkey));						
				}
				System.out.println("**********");

				success = ConfigDBReader.getDecryptedKey2S( dk, 
			        ckbytes, retval);
				if (!success)
				{
					throw new BrilevelException("Error decrypting Crypto 2S key");
				}
				break;
			}
			case 1504:
			{
				success = ConfigDBReader.getDecryptedKey3DCC( dk, 
			        ckbytes, retval);		
				if (!success)
				{
					throw new BrilevelException("Error decrypting key");
				}		
				break;
			}
			default:
			{
				success = ConfigDBReader.getDecryptedKey( dk, 
			        ckbytes, retval);
				if (!success)
				{
					throw new BrilevelException("Error decrypting key");
				}
				break;        				
			}
		}
        return retval;
    }

    /**
     * Same derivation as the backup-based overload, but it looks up the target DataFort's latest
     * backup, so the signature is valid for the target config DB.
     */
    public byte[] recomputeSignatureForKey( String ckid, BrilevelKey sourcekey,
		byte[] recenckey,
		String targetDKID,
		byte[] targetDK ) 
	throws BrilevelException
    {   
		ConfigDBCatalog cdbc = theUI.parent.getCDBCatalog(); 
		ConfigDBBackup targetCDB = 
			cdbc.getLatestConfigDBBackupGivenDataFortID( theTargetDF.getID() );

		long cachedTimestamp = sourcekey.getTimestamp();
		byte[] targetVaultKey = new byte[VAULT_KEY_SIZE];
		byte[] targetSigningKey = new byte[SIGNING_KEY_SIZE];

        recoverVaultKey( targetDK, targetCDB.getEncryptedVaultKey(), targetVaultKey ); 

        recoverSigningKey( targetVaultKey,
	      targetCDB.getVaultR1R2(),
	      targetCDB.getEncryptedSigningKey(),
	      targetSigningKey,
	      targetCDB.getEncryptedSigningKey().length );

        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
		calculateSignatureFromKeyAttributes
		( 
			targetSigningKey, 
			ckid,
			targetDKID, 
			sourcekey.getAlgVersion(), 
			sourcekey.getFlags(), 
			recenckey, 
			sourcekey.getR1R2(),
			cachedTimestamp,
			sourcekey.getMeta(),
		   signature
	   ); 

	   System.out.println( "cachedTimestamp: " + cachedTimestamp );
        return signature;
    }

    /**
     * Variant for checking signatures against any DataFort: the backup is picked by dfid, and both
     * the master key and its ID are passed in explicitly.
     */
    public byte[] testRecomputeSignatureForKey( String ckid,
		   	BrilevelKey sourcekey,
		   	byte[] enckey, 
	        String dfid, 
	        byte[] targetmk,
	        String mkid ) 
	throws BrilevelException
    {   
		ConfigDBCatalog cdbc = theUI.parent.getCDBCatalog(); 
		ConfigDBBackup targetCDB = 
			cdbc.getLatestConfigDBBackupGivenDataFortID( dfid );

		byte[] targetVaultKey = new byte[VAULT_KEY_SIZE];
		byte[] targetSigningKey = new byte[SIGNING_KEY_SIZE];

        recoverVaultKey( targetmk, targetCDB.getEncryptedVaultKey(), targetVaultKey ); 

        recoverSigningKey( targetVaultKey,
	      targetCDB.getVaultR1R2(),
	      targetCDB.getEncryptedSigningKey(),
	      targetSigningKey,
	      targetCDB.getEncryptedSigningKey().length );

        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
		calculateSignatureFromKeyAttributes
		( 
			targetSigningKey,
			ckid,
			mkid, 
			sourcekey.getAlgVersion(), 
			sourcekey.getFlags(), 
			enckey, 
			sourcekey.getR1R2(),
			sourcekey.getTimestamp(),
			sourcekey.getMeta(),
		   signature
	   ); 

        return signature;   
    }
    
    /**
     * The 2.0 signing key is bytes 32..64 of the target domain key, so targetDK must hold at least
     * 64 bytes.
     */
    public byte[] recomputeSignatureForKey_2_0( String ckid, 
		byte[] recenckey,
		byte[] targetDK ) 
        throws BrilevelException
    {
        byte[] targetSigningKey = new byte[32];
        System.arraycopy( targetDK, SIGN_KEY_OFFSET, 
            targetSigningKey, 0, 32 );
        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
        calculateSignatureFromKeyAttributes_2_0( targetSigningKey, ckid, recenckey, signature );
        return signature;
    }    

    /**
     * Takes the signing key from the target domain key as recomputeSignatureForKey_2_0 does, but
     * signs with the 96-byte 2.0S message.
     */
    public byte[] recomputeSignatureForKey_2_0S( String ckid, 
		byte[] recenckey,
		byte[] targetDK ) 
        throws BrilevelException
    {
        byte[] targetSigningKey = new byte[32];
        System.arraycopy( targetDK, SIGN_KEY_OFFSET, 
            targetSigningKey, 0, 32 );
        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
        calculateSignatureFromKeyAttributes_2_0S( targetSigningKey, ckid, recenckey, signature );
        return signature;
    }    

    /**
     * Same key extraction; the 3.0 DCC signature currently equals the 2.0S one.
     */
    public byte[] recomputeSignatureForKey_3_0DCC( String ckid, 
		byte[] recenckey,
		byte[] targetDK )
    {
        byte[] targetSigningKey = new byte[32];
        System.arraycopy( targetDK, SIGN_KEY_OFFSET, 
            targetSigningKey, 0, 32 );
        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
        calculateSignatureFromKeyAttributes_3_0DCC( targetSigningKey, 
			ckid, recenckey, signature );
        return signature;
    }

	/**
	 * Upgrade modes are 701 to 704, a range distinct from the 1501 to 1504 recovery types, so the
	 * two cannot be mixed up by value.
	 */
	private static final int UPGRADE_BASE = 700; 
	public static final int UPGRADE_NONE = UPGRADE_BASE + 1; 
	public static final int UPGRADE_16_TO_20 = UPGRADE_BASE + 2;
	public static final int UPGRADE_16_TO_20S = UPGRADE_BASE + 3;
	public static final int UPGRADE_NAS3DCC_TO_NAS3DCCN = UPGRADE_BASE + 4;
	
    /**
     * Returns the key ID to store in the target: the 2.0S upgrade rewrites characters 4..8, the
     * NAS3DCC upgrade rewrites characters 6..8, and every other mode keeps the ID. IDs shorter
     * than 8 characters throw.
     */
    private static String getCryptainerKeyIDToInsert( 
		String ckid, 
		int upgradeMode, 
		DataFort destination )
    {
        String retval = "";
        switch ( upgradeMode )
        {
			/*
			 * Doesn't generate a new key for any case...just modifies the base 
			 * string of the ckid.
			 */
            case UPGRADE_16_TO_20S:
            {
                byte formatVersion = 1;
                if ( destination.isCrypto30DCC() )
                {
                    formatVersion = 2;
                }
                // Example: "01000601706629B0..." becomes "0100" + "02" + "01" + "706629B0...",
                // giving "01000201706629B0..."; a 3.0 DCC target gives "0100" + "02" + "02"
                // instead.
                retval =  ckid.substring( 0, 4 ) +
                      "02" +
                      KeyCatalog.stringify( formatVersion ) +
                      ckid.substring( 8 );
                break;
            }
            case UPGRADE_NAS3DCC_TO_NAS3DCCN:
            {
                // Keeps the first 6 characters and sets characters 6..8 to "01", so "12000502..."
                // becomes "12000501...".
                retval =  ckid.substring( 0, 6 ) +
                          KeyCatalog.stringify( (byte)1 ) +
                          ckid.substring( 8 );
                break;
            }
            default:
            {
                retval = ckid;
            }
        }
        return retval;
    }
    
	/**
	 * Checks calculateSignatureFromKeyAttributes against a fixed expected value using all-zero
	 * keys, IDs, blob and meta; the BrilevelKey is built only to supply the timestamp.
	 */
	public static boolean testsigning()
	{
	     byte[] signingkey =  KeyCatalog.stringToByteArray(
	              "00000000000000000000000000000000" +
	              "00000000000000000000000000000000" +
	              "00000000000000000000000000000000" +
	              "00000000000000000000000000000000" );

        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
		BrilevelKey t = new BrilevelKey( 0, 0, 0, null, null, 
			null, 111111111, null );

		long s = 1111;
        calculateSignatureFromKeyAttributes
        ( 
            signingkey, 
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000", 
            0, 
			0, 
            KeyCatalog.stringToByteArray(
              "00000000000000000000000000000000" +
              "00000000000000000000000000000000" +
              "00000000000000000000000000000000" +
              "00000000000000000000000000000000" ), 
            KeyCatalog.stringToByteArray(
              "00000000000000000000" ),
			t.getTimestamp(),
			"0000000000000000",
            signature
        ); 
		if (KeyCatalog.stringify( signature ).equalsIgnoreCase(
				"4fc73cf00f4dc2006e163e753e5982132b5b4122b2c3aa6d10d6411fade0a553"))
		{
			return true;
		}
		return false;
	}
    
    /**
     * Checks the 2.0 signature: the signing key is bytes 32..64 of a 64-byte domain key, as in
     * recomputeSignatureForKey_2_0, and the expected value ends in the 12 zero bytes of that
     * scheme.
     */
    public static boolean testsigning2()
    {
        byte[] key = new byte[32];
        System.arraycopy(
              KeyCatalog.stringToByteArray( 
               "b1a28a2d1bc2ce5bf88c2aefed2dcd7a" +
               "d0d4308494e9455528fb8d1c5c172aef" +
               "7ce1177419d7a5c446def16fc6e7c418" +
               "9ca0360f2fe65c4d22d22468e8eb50a7" ),
               SIGN_KEY_OFFSET, key, 0, 32 );
        
        byte[] signature = new byte[CRYPTAINER_KEY_SIGNATURE_SIZE];
		long t = 1;
        calculateSignatureFromKeyAttributes_2_0
        ( 
            key, 
            "01000200D774F75D73AFC19B4E65A89880B12368",
            KeyCatalog.stringToByteArray( 
              "7f2ce5b154a6ba9d4870b5aeb3c96fe4" +
              "f8ae82b26de9033bb1c6e7c2c713ffa3" +
              "a704319892bfbf8aa4319a2dd75ac686" +
              "00000000000000000000000000000000" ),
            signature
        );
        if (KeyCatalog.stringify( signature )
        	.equalsIgnoreCase("7f219130e8bcf8599ce9c8adde48e9901ef27126000000000000000000000000" ))
        {
        	return true;
        }
        return false;
    } 
    
	/**
	 * Checks the 2.0S signature in the same way, taking the signing half of a 64-byte domain key
	 * from SIGN_KEY_OFFSET.
	 */
	public static boolean testsigning2S()
	{
        byte[] key = new byte[32];
        System.arraycopy(
                // Signing key, 
              KeyCatalog.stringToByteArray( 
                "f79d6ff0167e258ec7041827b99773241726666efa6c75db2640cf9a2c58dd179844964f2d297b999af7404d89928bda48bb3571ec00bc3e93853585adabfebb" ),
		SIGN_KEY_OFFSET, key, 0, 32 );
        
        byte[] signature = new byte[32];
        calculateSignatureFromKeyAttributes_2_0S
        ( 
            key, 
            "010002011cab6531d66a0d6acc424915c715048b",
            KeyCatalog.stringToByteArray( 
             "f93bd735f1c17847188a628aba99c936" +
            "38504612f653e2b87edbc7eeec0cbc7a" +
            "c4c6f349c78ac759e9f418e6d8ffdd01" +
            "4c19e34392c8707f28414f9517fe1874" ),
            signature
        );
        
        if (KeyCatalog.stringify( signature )
        	.equalsIgnoreCase("a3e26170bbb693b18a6830b56b75bf436ebc27b67cc9293d3a796aafa8288c56" ))
        {
        	return true;
        }
        return false;
	}

    /**
     * Checks sha256 by hashing the key ID bytes followed by the key bytes and comparing the result
     * with a fixed digest, ignoring case.
     */
    public static boolean testSHA256()
    {
        String theKey = "98737a7cd3407fdbf8da7ac7f96d93afebfe4c9d4f09dcc7e3385d06f2cb99f" + 
                        "c4b2f3991b9199bcb281ca134434edf818b9881fc2227db340cc6778571c0a4c6";
        String theHash = "8c749a4ad72aa0bf93c55af02d0716e57b3a258edb0e437e435543b2bd3c666d";
        String theKeyID = "12000501e24981eeaa95de94ea278c79ef4cd183";
        byte[] result = new byte[ 32 ];
        sha256( KeyCatalog.stringToByteArray( theKeyID + theKey ), 
                KeyCatalog.stringToByteArray( theKeyID + theKey ).length, result );
        if ( theHash.equalsIgnoreCase( KeyCatalog.stringify( result ) ) )
        {
            return true;
        }
        return false;
    }
    
		/**
		 * Runs the vault-key and signing-key recovery on fixed inputs and returns the 64-byte
		 * signing key without checking it; the size argument is the length of the encrypted
		 * signing key buffer, which recoverSigningKey does not read.
		 */
		public static byte[] testgetkey()
		{
			byte[] targetVaultKey = new byte[VAULT_KEY_SIZE];
			byte[] targetSigningKey = new byte[SIGNING_KEY_SIZE];

     	KeyTranslationWizard.recoverVaultKey( 
		KeyCatalog.stringToByteArray( 
			"b0bea021469c599162ee78bbb266bcd1" +
			"7aa6c9b2c33cc91dfc29f8108a744ccd" +
			"0100000020eb6c4e774eab864029211a" +
			"967ffb5f7e7fb8767520db88d79916c7" +
			"20497c252db6bd0c578f817243" +
			"60a5f59b48de7ee06e95b811fc4dc692" +
			"4f" ) /* master key */
			,
 	KeyCatalog.stringToByteArray(
		"3ae2981186a1e58850cfef7d0ac70e04896e2b71dde530062c5c347846" +
		"87d449cf4082f0ef2a78ec8830546eff552b4dd627623f000000000100" +
		"0000000003" +
		"00" ),
 targetVaultKey ); // vaultKey

             KeyTranslationWizard.recoverSigningKey(
 	targetVaultKey,
		KeyCatalog.stringToByteArray(
			"3234b698ec3815f62f9caae1b44d5a54" + /* vault r1r2 */
		 "b270a681480f7d7a9e89cc31bc9325c1" +
		 "23e3d3bbae123717e909d6a4b82d64b7" +
			"00000000000000000000000000000000" + /* pad */
		 "" ),
		KeyCatalog.stringToByteArray(
			"3e5c3613e3b8763e70d1d0a6a9cfd32d" + /* encrypted signing key */
		 "150c25169c5241c3d4433f8d5c6b94c1" +
		 "9e8175aa721e5e0d09b303c5c0f9d686" +
		 "34c3b1e179a8191eafdd0eac543ab87a" +
		 "7af3eada960e6f863f2743d90f403ac0" +
		 "f396ef2736989a5baf10a692ce266e42" +
		 "1c9d534a2e22583b3f9744a923f31e99" +
		 "587dc42806932db7e10fa3daa7335f9a"
		 /* end signing key */ ),
	targetSigningKey, // signingKey
	KeyCatalog.stringToByteArray(
		"3e5c3613e3b8763e70d1d0a6a9cfd32d" + /* encrypted signing key */
	 "150c25169c5241c3d4433f8d5c6b94c1" +
	 "9e8175aa721e5e0d09b303c5c0f9d686" +
	 "34c3b1e179a8191eafdd0eac543ab87a" +
	 "7af3eada960e6f863f2743d90f403ac0" +
	 "f396ef2736989a5baf10a692ce266e42" +
	 "1c9d534a2e22583b3f9744a923f31e99" +
	 "587dc42806932db7e10fa3daa7335f9a"
				   /* end signing key */ ).length);     	

						return targetSigningKey;
						
    }

    /**
     * Checks the 1.6-to-2.0S path end to end: decrypt the old key, re-encrypt it with the 2.0S
     * call, sign it, and compare the combined ID + padding + key + signature hex with a fixed
     * expected value.
     */
    public static boolean testKeyUpgrade_16To20S()
    {
        String oldEncryptedCK =
             "29B3114E3C360EF5693A3CA95684BE0E" +
             "329DA28FF76E1803D6C9F8D53D1128C3" +
             "2D829342083641D51481144C0BED5F8E" +
             "00000000000000000000000000000000";
        String clearTextCK =
             "66F5212B65FAD4793C4C262319E8DFF6" +
             "0B169E21BCEFC7B64DF7388776022FCE" +
             "14A0C2856455A4082BE6AA09DB549738" +
             "88A47145E3776A2DD5EBF2111905659F";
        String newEncryptedCK =
             "01000601706629B042FE63430F2C65F5" +
             "1CFE248400000000000000000000000080E72A38" +
             "1684DBE0E02C5611365ECBF7F29AEB5E" +
             "4B42CB831CF58A935763EDDECDF0FA2F" +
             "D290119A5EA84428725ECCF267751190" +
             "E0B5DE937D4CDAB7A1640636427FA0E7" +
             "A513644AF04928C5D27B768942B0458E" +
             "22D84F38AAF93EA41D372EEA";
        String CKID = "01000601706629B042FE63430F2C65F51CFE2484";
        
        String clearDK =
             "4BBDEFEAB4007B2148FF757653C0185092ECC178" +
             "4596D716111341421AD5504BAD91F429" +
             "987E1FD38FD4C05BB4F38B0D7C4353" +
             "18F3BB2F109306E49C9D50BE98";
        String pad = "000000000000000000000000";
        
        byte[] clearck = new byte[PLAINTEXT_CK_SIZE];
        byte[] reencck = new byte[PLAINTEXT_CK_SIZE];
        byte[] signature = new byte[32];
                
        ConfigDBReader.getDecryptedKey( clearDK, KeyCatalog.stringToByteArray( oldEncryptedCK ), clearck );
        // The comparison covers only the first 64 hex characters, that is the first 32 bytes of
        // the decrypted key.
        if ( !clearTextCK.substring( 0, PLAINTEXT_CK_SIZE ).equalsIgnoreCase(
                KeyCatalog.stringify( clearck ).substring( 0, PLAINTEXT_CK_SIZE ) ) )
        {
            return false;
        }
        ConfigDBReader.getEncryptedKey2S( clearDK, KeyCatalog.stringToByteArray( clearTextCK ), reencck );
        // The signing key is the hex domain key from character 64 on, which is bytes 32..64,
        // matching SIGN_KEY_OFFSET.
        calculateSignatureFromKeyAttributes_2_0S( KeyCatalog.stringToByteArray( clearDK.substring( 64 ) ),
            CKID, reencck, signature );
        // Assembled in the same order as the stored value in _translateAndInsertKeys and
        // upper-cased before the comparison.
        if ( new String( CKID + pad +
            KeyCatalog.stringify( reencck ) +
            KeyCatalog.stringify( signature ) ).toUpperCase().equals( newEncryptedCK ) )
        {
            return true;
        }
        return false;
    }

	/**
	 * Clears and drops the three maps holding domain key IDs and hex keys; afterwards the archive
	 * handler treats the next run as a fresh first pass.
	 */
	public void zeroizeMKs()
	{
		if ( null != theSourceDKs )
		{
			theSourceDKs.clear();			
			theSourceDKs = null;
		}
		if ( null != theTargetDKs )
		{
			theTargetDKs.clear();			
			theTargetDKs = null;
		}
		if ( null != theTargetDKIDs )
		{
			theTargetDKIDs.clear();			
			theTargetDKIDs = null;
		}		
	}
        
    /**
     * Returns false only for an empty path, since new File never yields null; whether the file
     * exists is checked by the caller.
     */
    public boolean validateFileLocation( String str )
    {
        File test = new File( str );
        if ( null == test || str.equals( new String( "" ) ) )
        {
            return false;
        }
        return true;
    }
    /**
     * Runs the self-tests in a fixed order (signatures, then hashing and HMAC, key hierarchy, key
     * encryption, and the 1.6-to-2.0S upgrade), logging SEVERE and returning false at the first
     * failure.
     */
    public static boolean testCrypto()
    {
        if ( ( false == KeyTranslationWizard.testsigning() ) ||  
            ( false ==  KeyTranslationWizard.testsigning2() ) || 
            ( false == KeyTranslationWizard.testsigning2S() ) )
        {
            java.util.logging.Logger.getLogger("com.brilevel.ltkm").
				log(Level.SEVERE,"Crypto signing test failed.");						
            return false;
        }
        if ( ( false == KeyTranslationWizard.testSHA256() ) ||
            ( false == KeyTranslationWizard.testHMAC() ) )
        {
            java.util.logging.Logger.getLogger("com.brilevel.ltkm").
				log(Level.SEVERE,"SHA and HMAC verification failed.");						
            return false;
        }
        if ( false == SWRecoveryWizard.testKeyHierarchy() )
        {
            java.util.logging.Logger.getLogger("com.brilevel.ltkm").
				log(Level.SEVERE,"Key hierarchy verification failed.");						
            return false;
        }
        if ( false == SWRecoveryWizard.testKeyEncryption() )
        {
            java.util.logging.Logger.getLogger("com.brilevel.ltkm").
				log(Level.SEVERE,"Key encryption verification failed.");						
            return false;
        }

        if ( false == KeyTranslationWizard.testKeyUpgrade_16To20S() )
        {
            java.util.logging.Logger.getLogger("com.brilevel.ltkm").
				log(Level.SEVERE,"Key Upgrade test (SAN 1.6 -> SAN 2.0) failed.");						
            return false;
        }
        return true;
    }
    
	/**
	 * Command-line entry that runs the crypto self-tests and prints a line when any of them fails.
	 */
	public static void main(String args[])
	{
		if ( false == testCrypto() )
		{
			System.out.println( "Error verifying crypto!!!" );
		}
	}
	/**
	 * Maps from source or target domain key ID to hex clear key; null means that side has not been
	 * loaded, which both the archive handler and MKReady test.
	 */
	private HashMap theSourceDKs = null;
	private HashMap theTargetDKs = null;
	/**
	 * ID-to-ID map of the target's wanted domain keys, filled by getTargetDKIDs and cleared by
	 * zeroizeMKs and resetScreen.
	 */
	private HashMap theTargetDKIDs;

    /**
     * Card-path state: the first MKReady call gathers both sides, and the second fills the side
     * that was missing.
     */
    private int theState = GETTING_FIRST_MK;
	private static int GETTING_FIRST_MK = 1;
	private static int GETTING_SECOND_MK = 2;
    
    private BrilevelWizardWindowPanel wincloser;
    private BrilevelJPanel raisedEnclosedPanel;
    private BrilevelJPanel theFinBottomPanel;
    private BrilevelJPanel theListPanel;
    private BrilevelJPanel theKeyArchivePanel;
    private BrilevelJComboBox theDFList;
    private BrilevelJLabel theDFLabel;
    private BrilevelJRadioButton useMK;
    private BrilevelJRadioButton useRC;
    private BrilevelJTextField theTextField;
    private BrilevelJTextArea theInstrArea;
    private BrilevelJPasswordField thePassph;
    /**
     * Path of the last file picked in the chooser; an empty string means nothing has been picked
     * yet.
     */
    private String theChooserDir = new String( "" );
    /**
     * Owning UI, giving access to the catalogs, the database manager, the auditor and the shared
     * card wizard.
     */
    LTKMUI theUI;
    private BrilevelJTextArea instrText;
    
    /**
     * Layout sizes in pixels shared by all pages; the archive page's top section height is derived
     * from the page and text heights.
     */
    public static final int DCR_PANEL_WIDTH = 370;
    public static final int DCR_PANEL_HEIGTH = 215;
    public static final int DCR_TEXT_HEIGHT = 35;
    public static final int DCR_COMBO_HEIGTH = 20;
    
    private String OPENING_TEXT = new String( "\n\n    Pick the DataFort to which you want to translate the" +
                                              "\n    Cryptainer Keys.\n\n" );

	/**
	 * Size of the buffer that receives the vault key; recoverVaultKey fills only its first 32
	 * bytes.
	 */
	public static int VAULT_KEY_SIZE = 64;

	public static int CRYPTAINER_KEY_SIGNATURE_SIZE = 32;

	/**
	 * Two 32-byte halves, each unwrapped from one 64-byte blob by recoverSigningKey.
	 */
	public static int SIGNING_KEY_SIZE = 64;
	
    /**
     * Recovery type code from setCryptainerKeysAndDFIDForTranslation; it selects the decrypt and
     * signature scheme and is -1 after resetScreen.
     */
    private int theRecoveryType;
    
    /**
     * Upgrade mode set by setUpgradeMode; it filters targets and selects key derivation, ID
     * rewriting and storage layout.
     */
    private int theUpgradeMode = UPGRADE_NONE;

	private boolean kDebugFillinFields = false;	
	}
