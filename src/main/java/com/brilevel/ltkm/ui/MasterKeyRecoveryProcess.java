/*
 * Runs a Swing panel that walks an operator through rebuilding a master key from two or three
 * recovery smart cards, one 'Next' click at a time. The constructor and every click call doAction,
 * which switches on the integer held in theState, performs that step and stores the following step
 * for the next call; some steps call doAction again directly to chain into the next step. In a
 * first pass each card is read, checked and unlocked with a typed username and password, and its
 * ID, card index and credentials are kept in parallel lists. A second pass asks for each card
 * again, unlocks it with the kept credentials and recovers a secret using a share that theSource
 * returns for a key built by getQueryGivenId. The secrets are combined with xorArray into the
 * string returned by getMasterKey, and the MKRProcessUser is told when the DONE step runs.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.MasterKeyRecoverySource;
import com.brilevel.token.client.pcsc.Client;
import com.brilevel.token.client.pcsc.DataRecoveryClient;
import com.brilevel.token.client.pcsc.InternalClient;
import com.brilevel.token.client.pcsc.TokenAgent;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;

/**
 * A failed step shows a warning dialog and returns or breaks without touching theState, so the
 * next click repeats that same step; this is how every retry in the wizard works, whether the
 * reader failed, the card was wrong or authentication was refused.
 */
public class MasterKeyRecoveryProcess extends BrilevelJPanel
{

        static protected String testDB = new String( "c:\\config_2003-03-12_1855.gz" );

    // A small class for the states of the recovery sequence
    static public final class MasterKeyArchiveProcessState
        {
                /**
                 * Values are grouped by flow: 0 to 2 for the shared opening, 100 to 110 for two
                 * cards, 200 to 215 for three cards and 500 for completion. doAction uses the
                 * static final values as case labels, so any new step must also be a static final
                 * int with a value not used by another state.
                 */
                public static final int ILLEGAL = -1;
                public static final int START = 0;
                public static final int INSTRUCTIONS_OVER = 1;
                public static final int CHOOSEDB = 2;
                public static final int RECOVERY_2_START = 100;
                public static final int RECOVERY_2_CARD1_WAITING = 101;
                public static final int RECOVERY_2_CARD1_INSERTED= 102;
                public static final int RECOVERY_2_CARD1_INFO_IN= 103;
                public static final int RECOVERY_2_CARD2_WAITING= 104;
                public static final int RECOVERY_2_CARD2_INSERTED= 105;
                public static final int RECOVERY_2_CARD2_INFO_IN= 106;
                /**
                 * The states ending in _2 form the second pass, where each card already seen in
                 * the first pass must be presented again, in the same order as before.
                 */
                public static final int RECOVERY_2_CARD1_WAITING_2= 107;
                public static final int RECOVERY_2_CARD1_INSERTED_2= 108;
                public static final int RECOVERY_2_CARD2_WAITING_2= 109;
                public static final int RECOVERY_2_CARD2_INSERTED_2= 110;

                /**
                 * Declared without static final, so each state object has its own copy and the
                 * value is not a constant expression that a switch case label could use.
                 */
                public int RECOVERY_3_START = 200;
                public static final int RECOVERY_3_CARD1_WAITING = 201;
                public static final int RECOVERY_3_CARD1_INSERTED = 202;
                public static final int RECOVERY_3_CARD1_INFO_IN = 203;
                public static final int RECOVERY_3_CARD2_WAITING = 204;
                public static final int RECOVERY_3_CARD2_INSERTED = 205;
                public static final int RECOVERY_3_CARD2_INFO_IN = 206;
                public static final int RECOVERY_3_CARD3_WAITING = 207;
                public static final int RECOVERY_3_CARD3_INSERTED = 208;
                public static final int RECOVERY_3_CARD3_INFO_IN = 209;

                public static final int RECOVERY_3_CARD1_WAITING_2 = 210;
                public static final int RECOVERY_3_CARD1_INSERTED_2 = 211;
                public static final int RECOVERY_3_CARD2_WAITING_2 = 212;
                public static final int RECOVERY_3_CARD2_INSERTED_2 = 213;
                public static final int RECOVERY_3_CARD3_WAITING_2= 214;
                public static final int RECOVERY_3_CARD3_INSERTED_2= 215;

                public static final int DONE = 500;
                /**
                 * Has no initializer, so it holds 0 on each new state object, the same number as
                 * START.
                 */
                public int PASSPHRASE_WAITING;
                public int getValue() { return theValue; }
                public void setValue( int val )
                {
                        theValue = val;
                }

                /**
                 * Starts at -1, the ILLEGAL value, and the outer constructor replaces it with
                 * START before the first doAction call.
                 */
                private int theValue = -1;
        }

    public static void main( String[] args )
    {
    }

    /**
     * The START step builds the intro text as startInstructions, then for2Cards or for3Cards
     * depending on the minimum token count, then endStartInstructions.
     */
    protected String startInstructions = "You will be now be prompted to present a sequence of Recovery Cards. ";

    protected String for2Cards = "\nYou a required to present 2 cards for this Recovery process. ";
    protected String for3Cards = "\nYou a required to present 3 cards for this Recovery process. ";

    protected String endStartInstructions = "Please click \'Next\' when you are ready to start the procedure. ";
    /**
     * The first-pass WAITING steps show insertFirstCard, insertSecondCard or insertThirdCard
     * before waiting for a card.
     */
    protected String insertFirstCard = "Insert the first Recovery Card into the card reader.";

    protected String insertSecondCard = "Insert the second Recovery Card into the card reader.";
    protected String insertThirdCard = "Insert the third Recovery Card into the card reader.";

    /**
     * Shown by each INSERTED step at the same time as the username and password fields become
     * visible.
     */
    protected String enterCardInfo = new String( "Enter the username and password for the card." +
                                                 "\n - Click \'Next\' when finished." );

    /**
     * The second-pass steps show these "again" texts; the fields stay hidden there because the
     * stored credentials are used instead of typed ones.
     */
    protected String insertFirstCardAgain = "Insert the first Recovery Card into the card reader again." +
        "\n Press \'Next\' when done.";

    protected String insertSecondCardAgain = "Insert the second Recovery Card into the card reader again." +
        "\n Press \'Next\' when done.";

    protected String insertThirdCardAgain = "Insert the third Recovery Card into the card reader again.\n" +
        " Press \'Next\' when done.";

    /**
     * Supplies the minimum number of cards, the validity check and card index for a card ID, and
     * the stored share text looked up by key.
     */
    protected MasterKeyRecoverySource theSource;
    /**
     * Receives finished() when the DONE step runs; may be null, in which case nothing is notified.
     */
    protected MKRProcessUser theUser;
    /**
     * Holds the current step; doAction reads it on entry and each successful step writes the next
     * one.
     */
    protected MasterKeyArchiveProcessState theState;
    /**
     * Created in the constructor, initialized in the START step and then asked for a
     * DataRecoveryClient each time a card must be inserted.
     */
    protected TokenAgent theAgent;
    /**
     * The client for the most recently inserted card; INFO_IN steps authenticate against it, so it
     * must not be replaced between a WAITING step and the INFO_IN step of the same card.
     */
    protected DataRecoveryClient theDRClient;


        /**
         * DCR_PANEL_WIDTH is the preferred width of every component sized in buildTheUI;
         * DCR_PANEL_HEIGTH is applied only to the main panel, while the instruction area and input
         * fields use a fixed height of 66.
         */
        public static final int DCR_PANEL_WIDTH = 350;
        public static final int DCR_PANEL_HEIGTH = 200;
        public static final int DCR_TEXT_HEIGTH = 10;

        private BrilevelJPanel theMainPanel;

        private BrilevelJPanel theInstrPanel;
        private BrilevelJPanel thePasswordPanel;
        private BrilevelJPanel theUserNamePanel;

        private BrilevelJPanel theButtonPanel;


        /**
         * Read by the INFO_IN steps for the username typed for the current card.
         */
        private BrilevelJTextField theUserNameField;
        /**
         * getPassword returns a char array, which the INFO_IN steps turn into a String for
         * authenticate and for storage.
         */
        private BrilevelJPasswordField thePasswordField;

        private BrilevelJTextArea theInstrText;
        private BrilevelJButton theButton;


    /**
     * The four lists are parallel and indexed by card position: 0 for the first card, 1 for the
     * second, 2 for the third. IDs and indexes are filled in the first-pass WAITING steps, names
     * and passwords in the INFO_IN steps, and all are read back in the second pass and in
     * getQueryGivenId.
     */
    private ArrayList theUserNames;
    private ArrayList thePasswords;
    private ArrayList theIDs;
    /**
     * Holds Integer objects from getCardIndex; they are compared only in the three-card branch of
     * getQueryGivenId to order the other IDs.
     */
    private ArrayList theIndexes;

    /**
     * secret1 to secret3 hold what recoverSecret returned for the first, second and third card.
     * They must persist as fields because each second-pass card is handled on its own click, and
     * they are combined only in the last step of each flow.
     */
    byte[] secret1 = null;
    byte[] secret2 = null;
    byte[] secret3 = null;

    /**
     * Stays null until the last second-pass step of either flow has combined the secrets.
     */
    private String theMasterKey = null;

    /**
     * The order of steps matters: the lists and the UI must exist and the agent must be created
     * before the first doAction call, which runs the START step immediately.
     */
    public MasterKeyRecoveryProcess( MasterKeyRecoverySource src, MKRProcessUser user )
    {
        theSource = src;
        theUser = user;
        theState = new MasterKeyArchiveProcessState();
        theState.setValue ( MasterKeyArchiveProcessState.START );
        theUserNames = new ArrayList();
        thePasswords = new ArrayList();
        theIDs = new ArrayList();
        theIndexes = new ArrayList();
        // buildTheUI must run before doAction, since the START step hides and fills the components
        // it creates.
        buildTheUI();
        // The agent must exist before doAction, because the START step calls initOCF on it.
        theAgent = new TokenAgent();
        // Runs the START step without a click, so the intro text is on screen at once and the
        // first Next click runs the first card step.
        doAction();
    }

    /**
     * Stacks four sub-panels vertically in the main panel: instruction text, username field,
     * password field and the Next button, each wrapped in its own panel; the main panel is then
     * added to this panel.
     */
    private void buildTheUI()
        {
                // do the main panel structure
                theMainPanel = new BrilevelJPanel();
                theMainPanel.setLayout( new BoxLayout
                                        ( theMainPanel, BoxLayout.Y_AXIS ) );

                // make the instructions
                theInstrPanel = new BrilevelJPanel();
                theInstrText = new BrilevelJTextArea();
                // Read-only because it only displays the prompt for the current step.
                theInstrText.setEditable( false );
                theInstrText.setPreferredSize( new Dimension( DCR_PANEL_WIDTH ,
                        66 ) );
                // Each component is placed inside its own holder panel, so hiding a field leaves
                // its holder panel in the layout.
                theInstrPanel.add( theInstrText );
                theMainPanel.add( theInstrPanel );

                // make the input fields
                theUserNamePanel = new BrilevelJPanel();
                theUserNameField = new BrilevelJTextField();
                theUserNamePanel.add( theUserNameField );
                theUserNameField.setPreferredSize(
                        new Dimension( DCR_PANEL_WIDTH ,
                        66 ) );
                theMainPanel.add( theUserNamePanel );

                thePasswordPanel = new BrilevelJPanel();
                thePasswordField = new BrilevelJPasswordField();
                thePasswordPanel.add( thePasswordField );
                thePasswordField.setPreferredSize(
                        new Dimension
                        ( DCR_PANEL_WIDTH ,
                          66 ) );
                theMainPanel.add( thePasswordPanel );

                // add the button panel
                theButtonPanel= new BrilevelJPanel();
                // The single button drives the whole wizard; its label never changes between
                // steps.
                theButton= new BrilevelJButton( "Next" );
                theButtonPanel.add( theButton );
                theMainPanel.add( theButtonPanel );

                // register the listener
                theButton.addActionListener( new ActionListener()
            {
                // Every Next click runs the step stored in theState. Swing calls this on the event
                // dispatch thread, so doAction and each call it makes into the card agent run on
                // that thread.
                public void actionPerformed( ActionEvent e)
                {
                    doAction();
                }
            }
            );
                // Fixes the main panel at DCR_PANEL_WIDTH by DCR_PANEL_HEIGTH, that is 350 by 200.
                theMainPanel.setPreferredSize(
                        new Dimension( DCR_PANEL_WIDTH ,
                        DCR_PANEL_HEIGTH ) );

                // add this panel
            add( theMainPanel );
        }

    /**
     * Hides or shows only the two input fields; their holder panels stay in place. Steps that wait
     * for a card pass false, and the INSERTED steps pass true so credentials can be typed.
     */
    protected void setUserInputVisible( boolean vis )
    {
        thePasswordField.setVisible( vis );
        theUserNameField.setVisible( vis );
    }

    /**
     * Performs the step named by theState and stores the next one. Steps that need no new input
     * call doAction again after setting the new state, which for example chains a successful card
     * read straight into the credentials prompt within one click. A step that fails returns early
     * with theState unchanged. The local id carries the raw card ID bytes read in the first-pass
     * WAITING steps.
     */
    protected void doAction()
        {
                byte[] id = null;


                 switch( theState.getValue())
                 {
                     // state: START
                     // description: starting state
                     // allowed actions: PRESSING 'Next' button moves to the
                     // next state

            case MasterKeyArchiveProcessState.START:

                // On failure the state stays START, so each later click tries initOCF again before
                // anything else is shown.
                try {
                   theAgent.initOCF();
                }
                catch ( Exception e)
                {
                      JOptionPane.showMessageDialog( null,
                                         "Could not initialize card reader. The application cannot proceed.",
                                         "Could not initialize card reader. The application cannot proceed.",
                                         JOptionPane.WARNING_MESSAGE );
                      return;

                }

                // The intro needs no typed input, so both fields are hidden while it is shown.
                theUserNameField.setVisible( false );
                thePasswordField.setVisible( false );
                theInstrText.setVisible( true );

                // write the instructions

                // first check the level of recovery
                if  (theSource.getMinimumNumberOfTokens() == 2 ) {
                    // The minimum token count picks the flow: 2 moves to RECOVERY_2_CARD1_WAITING
                    // and 3 to RECOVERY_3_CARD1_WAITING. For any other count theState stays START,
                    // so later clicks only repeat this step.
                    theInstrText.setText( startInstructions + for2Cards
                                              + endStartInstructions );
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD1_WAITING);

                }
                else if ( theSource.getMinimumNumberOfTokens() == 3 ) {
                    theInstrText.setText( startInstructions + for3Cards
                                              + endStartInstructions );
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD1_WAITING);

                }


                    // here update calls
                    // to have the text actually show
                    // have to call this methods in both
                    // text area and dialog panel
                update( theInstrText.getGraphics() );
                update( getGraphics() );
                break;

                // the 2 recovery states


            case MasterKeyArchiveProcessState.RECOVERY_2_CARD1_WAITING:
                {
                    // insert the first card
                    theInstrText.setText( insertFirstCard );
                    // The prompt is drawn before waitForRecoveryCard is called so it is on screen
                    // while the agent is asked for a card.
                    update( theInstrText.getGraphics() );
                    update( getGraphics() );
                    // The first card of each pass and every second-pass card are requested with
                    // false; the second and third cards of the first pass are requested with true.
                    theDRClient = theAgent.waitForRecoveryCard( false );
                    //  get the ID
                    try {
                        id = theDRClient.getId();
                        // The first two characters of the stringify result are dropped; every
                        // stored ID and every later ID comparison uses this same trimmed form, so
                        // the trimming must stay identical everywhere.
                        theIDs.add( 0, Client.stringify( id ).substring( 2 )
);
                    }
                    catch ( Exception e )
                    {
                     JOptionPane.showMessageDialog( null,
                              "Could not read this card. It appears faulty. Please try again.",
                              "Could not read this card. It appears faulty. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                     // A read failure returns before any validity check, and the next click waits
                     // for a card again.
                     return;
                    }

                    // now check id
                    boolean is1Valid = theSource.isKeyValid( (String)theIDs.get( 0 ) );
                    if ( ! is1Valid )
                    {
                     JOptionPane.showMessageDialog( null,
                              "The card is not valid for this Datafort. Please try again.",
                              "The card is not valid for this Datafort. Please try again.",
                              JOptionPane.WARNING_MESSAGE );

                    }
                    else
                    {

                        // get card index
                        theIndexes.add
                            ( 0, new Integer ( theSource.getCardIndex( (String)theIDs.get( 0 ) ) ) );
                        // Chains directly into the credentials prompt, so one click covers both
                        // the card read and the display of the fields.
                        theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD1_INSERTED );
                        doAction();
                    }

                    break;
                }

            case MasterKeyArchiveProcessState.RECOVERY_2_CARD1_INSERTED:

                // Only shows the fields and arms the INFO_IN step; the typed values are read on
                // the next click.
                theInstrText.setText( enterCardInfo );
                setUserInputVisible( true );
                update( getGraphics() );

                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD1_INFO_IN);
            break;


            case MasterKeyArchiveProcessState.RECOVERY_2_CARD1_INFO_IN:

                    try {
                        // theDRClient still refers to the card read two steps ago, so the typed
                        // credentials are checked on that card. A nonzero result counts as failure
                        // and the typed values stay in the fields for editing before the next
                        // click.
                        int auth = theDRClient.authenticate( theUserNameField.getText(), new String( thePasswordField.getPassword() ) );
                        if ( 0 != auth )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }

                    // Credentials are kept only after a successful authenticate, so the second
                    // pass can unlock the same card again without asking the user.
                    theUserNames.add( 0, new String( theUserNameField.getText() ) );
                    thePasswords.add( 0, new String( thePasswordField.getPassword() ) );

                    // now reset the text fields
                    theUserNameField.setText( "" );
                    thePasswordField.setText( "" );

                    // Goes straight on to ask for the second card in the same click; that step
                    // hides the fields.
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD2_WAITING );
                    doAction();
            break;


            case MasterKeyArchiveProcessState.RECOVERY_2_CARD2_WAITING:
                {
                    theInstrText.setText( insertSecondCard );
                    setUserInputVisible( false );
                    update( getGraphics() );
                    update( theInstrText.getGraphics() );
                    // Replacing theDRClient here is why the first card's credentials had to be
                    // checked before this step.
                    theDRClient = theAgent.waitForRecoveryCard( true );
                    //  get the ID
                    try {
                        id = theDRClient.getId();
                        // Comparing with the first card's trimmed ID rejects the same card
                        // presented twice; the warning returns before the ID is stored.
                        if ( Client.stringify( id ).substring( 2 ).
                             equals
                             ( theIDs.get( 0 ) ) )
                        {
                         JOptionPane.showMessageDialog( null,
                                  "It appears you have inserted the same card again. Please insert another card.",
                                  "It appears you have inserted the same card again. Please insert another card.",
                                  JOptionPane.WARNING_MESSAGE );
                         return;
                        }

                        // Stored at position 1 so the second card lines up with theUserNames,
                        // thePasswords and theIndexes.
                        theIDs.add( 1, Client.stringify( id ).substring( 2 ) );
                    }
                    catch ( Exception e )
                    {
                     JOptionPane.showMessageDialog( null,
                              "Could not read this card. It appears faulty. Please try again.",
                              "Could not read this card. It appears faulty. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                     return;
                    }

                    // now check id
                    boolean is2Valid = theSource.isKeyValid( (String)theIDs.get( 1 ) );
                    if ( ! is2Valid )
                    {
                     JOptionPane.showMessageDialog( null,
                              "The card is not valid for this Datafort. Please try again.",
                              "The card is not valid for this Datafort. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                    }
                    else
                    {

                        // get card index
                        theIndexes.add
                            ( 1, new Integer ( theSource.getCardIndex( (String)theIDs.get( 1 ) ) ) );
                        theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD2_INSERTED );
                        // Chains into RECOVERY_2_CARD2_INSERTED, which shows the fields for the
                        // second card's credentials.
                        doAction();
                    }
                    break;
                }

            case MasterKeyArchiveProcessState.RECOVERY_2_CARD2_INSERTED:

                theInstrText.setText( enterCardInfo );
                update( theInstrText.getGraphics() );
                setUserInputVisible( true );
                update( getGraphics() );

                // The next click authenticates the second card with whatever is then in the
                // fields.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD2_INFO_IN);
            break;

            case MasterKeyArchiveProcessState.RECOVERY_2_CARD2_INFO_IN:


                    try {
                        // Same check as for the first card, against the client returned by the
                        // second card's wait.
                        int auth2 = theDRClient.authenticate( theUserNameField.getText(),
                                                              new String( thePasswordField.getPassword() ) );
                        if ( 0 != auth2 )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                } catch ( Exception e ) {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }

                    // Stored at position 1; unlike the first card the fields are not cleared here,
                    // and the next step hides them.
                    theUserNames.add( 1, new String( theUserNameField.getText() ) );
                    thePasswords.add( 1, new String( thePasswordField.getPassword() ) );

                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD1_WAITING_2 );

                    // Chains into the second pass at once, so the user is asked for the first card
                    // again in the same click.
                    doAction();
                    break;

            case MasterKeyArchiveProcessState.RECOVERY_2_CARD1_WAITING_2:
                {
                    // Start of the two-card second pass: each card is re-read, unlocked with
                    // stored credentials and asked to recover its secret.
                    theInstrText.setText( insertFirstCardAgain );
                    setUserInputVisible( false );
                    update( theInstrText.getGraphics() );
                    update( getGraphics() );
                    theDRClient = theAgent.waitForRecoveryCard( false );
                    byte[] testid;

                    try {
                        testid = theDRClient.getId();
                        // The re-presented card must have the same trimmed ID as the first card of
                        // the first pass, which fixes the order in which cards are shown again.
                        if ( ! Client.stringify( testid ).substring( 2 ).
                            equals( theIDs.get( 0 ) ) )
                        {
                            JOptionPane.showMessageDialog
                                ( null,
                                  "The incorrect card has been inserted. Please try another card.",
                                  "The incorrect card has been inserted. Please try another card.",
                                  JOptionPane.WARNING_MESSAGE );
                            return;
                        }

                        // Uses the credentials stored in the first pass, so no fields are shown in
                        // the second pass.
                        int auth =  theDRClient.authenticate( (String)theUserNames.get( 0 ), (String)thePasswords.get( 0 ) );
                        if ( 0 != auth )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                }
                catch ( Exception e )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }


                // The share comes from theSource under the key that getQueryGivenId builds for
                // this card, for example "crypto." followed by this card's ID and then the other
                // card's ID.
                String dbinfo1 = theSource.getShareGivenProperty( getQueryGivenId( (String)theIDs.get( 0 ) ) );

                System.out.println( "I got " + dbinfo1 );

                // stringToByteArray turns the stored share text into bytes, and recoverSecret on
                // the authenticated card returns the secret or null.
                secret1 = theDRClient.recoverSecret( Client.stringToByteArray( dbinfo1 ) );

                // A null secret leaves theState here, so the next click asks for the first card
                // again and repeats the whole check.
                if ( secret1 == null )
                {
                    JOptionPane.showMessageDialog( null,
                   "Secret cannot be recovered from the card. Please try again.",
                   "Secret cannot be recovered from the card. Please try again.",
                                                   JOptionPane.WARNING_MESSAGE );
                    return;
                }

                // No recursive call here, so the prompt still asks for the first card until the
                // next click shows the request for the second card.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_2_CARD2_WAITING_2);
                break;
                }

            case MasterKeyArchiveProcessState.RECOVERY_2_CARD2_WAITING_2:
                {
                    theInstrText.setText( insertSecondCardAgain );
                    setUserInputVisible( false );
                    update( theInstrText.getGraphics() );
                    update( getGraphics() );
                    theDRClient = theAgent.waitForRecoveryCard( false );
                    byte[] testid2;

                    try {
                        // The second card must match the ID stored at position 1, not merely
                        // differ from the first.
                        testid2 = theDRClient.getId();
                        if ( ! Client.stringify( testid2 ).substring( 2 ).
                              equals( theIDs.get( 1 ) ) )
                        {
                            JOptionPane.showMessageDialog( null,
                            "The incorrect card has been inserted. Please try another card.",
                            "The incorrect card has been inserted. Please try another card.",
                                                               JOptionPane.WARNING_MESSAGE );
                            return;
                        }

                        int auth2 =  theDRClient.authenticate( (String)theUserNames.get( 1 ), (String)thePasswords.get( 1 ) );
                        if ( 0 != auth2 )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                }
                catch ( Exception e )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }

                // Same lookup as for the first card; with two cards the key is "crypto." followed
                // by the second card's ID and then the first card's ID.
                String dbinfo2 = theSource.getShareGivenProperty( getQueryGivenId( (String)theIDs.get( 1 ) ) );

                System.out.println( "I got " + dbinfo2 );

                secret2 = theDRClient.recoverSecret( Client.stringToByteArray( dbinfo2 ) );

                if ( secret2 == null )
                {
                    JOptionPane.showMessageDialog( null,
                    "Secret cannot be recovered from the card. Please try again.",
                   "Secret cannot be recovered from the card. Please try again.",
                                                   JOptionPane.WARNING_MESSAGE );
                    return;
                }



                // secret1 was stored by the previous step on an earlier click; the two secrets are
                // combined with xorArray to form the master key bytes.
                byte[] mk = InternalClient.xorArray( secret1, secret2 );

                // The combined bytes are turned into text with stringify, dropping the first two
                // characters as is done for card IDs.
                theMasterKey = new String( Client.stringify( mk ).substring( 2 ) );

                // The DONE case does not run in this click; the next click runs it and notifies
                // the user object.
                theState.setValue( MasterKeyArchiveProcessState.DONE );
                break;
                }

                // the 3 recovery states


            case MasterKeyArchiveProcessState.RECOVERY_3_CARD1_WAITING:
                // insert the first card
                theInstrText.setText( insertFirstCard );
                // Same as the two-card first card, except that only the whole panel is redrawn
                // before the wait.
                update( getGraphics() );
                theDRClient = theAgent.waitForRecoveryCard( false );
                // get the ID
                try {
                    id = theDRClient.getId();
                    // Stored at position 0 in the trimmed form used for all later comparisons and
                    // for building share keys.
                    theIDs.add( 0, Client.stringify( id ).substring( 2 ) );
                }
                catch ( Exception e )
                {
                     JOptionPane.showMessageDialog( null,
                              "Could not read this card. It appears faulty. Please try again.",
                              "Could not read this card. It appears faulty. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                     return;
                }

                // now check id
                boolean is1Valid = theSource.isKeyValid( (String)theIDs.get( 0 ) );
                if ( ! is1Valid )
                {
                     JOptionPane.showMessageDialog( null,
                              "The card is not valid for this Datafort. Please try again.",
                              "The card is not valid for this Datafort. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                }
                else
                {
                    theIndexes.add
                        ( 0, new Integer ( theSource.getCardIndex( (String)theIDs.get( 0 ) ) ) );
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD1_INSERTED );
                    // Chains into the credentials prompt for the first of three cards.
                    doAction();
                }
                break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD1_INSERTED:

                theInstrText.setText( enterCardInfo );
                setUserInputVisible( true );
                update( getGraphics() );

                // The next click authenticates the first card with the typed values.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD1_INFO_IN);
            break;


            case MasterKeyArchiveProcessState.RECOVERY_3_CARD1_INFO_IN:



                    try {
                        // Checks the typed credentials on the card read in
                        // RECOVERY_3_CARD1_WAITING; a nonzero result keeps this step.
                        int auth = theDRClient.authenticate( theUserNameField.getText(),
                                                             new String( thePasswordField.getPassword() ) );
                        if ( 0 != auth )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                } catch ( Exception e ) {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }

                    // Stored at position 0 so the second pass can unlock the first card without
                    // retyping.
                    theUserNames.add( 0, new String( theUserNameField.getText() ) );
                    thePasswords.add( 0, new String( thePasswordField.getPassword() ) );



                    // now reset the text fields
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD2_WAITING );
                    theUserNameField.setText( "" );
                    thePasswordField.setText( "" );
                    // Chains straight into the request for the second card; that step hides the
                    // emptied fields.
                    doAction();
            break;



            case MasterKeyArchiveProcessState.RECOVERY_3_CARD2_WAITING:

                    setUserInputVisible( false );
                    theInstrText.setText( insertSecondCard );
                    update( getGraphics() );
                    update( theInstrText.getGraphics() );

                    // Requested with true, as are the other new cards after the first in the first
                    // pass.
                    theDRClient = theAgent.waitForRecoveryCard( true );
                    //  get the ID
                    try {
                        id = theDRClient.getId();
                        // Rejects a second card whose trimmed ID equals the first card's, before
                        // anything is stored.
                        if ( Client.stringify( id ).substring( 2 ).
                             equals( theIDs.get( 0 ) ) )
                        {
                         JOptionPane.showMessageDialog( null,
                                  "It appears you have inserted the same card again. Please insert another card.",
                                  "It appears you have inserted the same card again. Please insert another card.",
                                  JOptionPane.WARNING_MESSAGE );
                         return;
                        }
                        // Position 1 keeps the second card aligned with its credentials and card
                        // index.
                        theIDs.add( 1, Client.stringify( id ).substring( 2 ) );
                    }
                    catch ( Exception e )
                    {
                     JOptionPane.showMessageDialog( null,
                              "Could not read this card. It appears faulty. Please try again.",
                              "Could not read this card. It appears faulty. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                     return;
                    }

                    // now check id
                    boolean is2Valid = theSource.isKeyValid( (String)theIDs.get( 1 ) );
                    if ( ! is2Valid )
                    {
                     JOptionPane.showMessageDialog( null,
                              "The card is not valid for this Datafort. Please try again.",
                              "The card is not valid for this Datafort. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                    }
                    else  {
                        // The card index recorded here is later compared in getQueryGivenId to
                        // order IDs in the share key.
                        theIndexes.add
                            ( 1, new Integer ( theSource.getCardIndex( (String)theIDs.get( 1 ) ) ) );

                        theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD2_INSERTED );
                        // Chains into RECOVERY_3_CARD2_INSERTED so the fields appear for the
                        // second card.
                        doAction();
                    }
                    break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD2_INSERTED:

                theInstrText.setText( enterCardInfo );
                update( theInstrText.getGraphics() );
                setUserInputVisible( true );
                update( getGraphics() );

                // The next click authenticates the second card with the typed values.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD2_INFO_IN);
            break;



            case MasterKeyArchiveProcessState.RECOVERY_3_CARD2_INFO_IN:

                    try {
                        // Checks the typed credentials on the second card's client; a nonzero
                        // result or an exception keeps this step.
                        int auth2 = theDRClient.authenticate( theUserNameField.getText(),
                                                              new String( thePasswordField.getPassword() ) );

                    if ( 0 != auth2 )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                    } catch (Exception e ) {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",
                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                    // Stored at position 1, matching the second card's ID and index.
                    theUserNames.add( 1, new String( theUserNameField.getText() ) );
                    thePasswords.add( 1, new String( thePasswordField.getPassword() ) );


                    // This step does not call doAction, so after the second card's credentials are
                    // accepted the emptied fields stay visible until the next click asks for the
                    // third card.
                    theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD3_WAITING );
                    theUserNameField.setText( "" );
                    thePasswordField.setText( "" );
                    break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD3_WAITING:

                    setUserInputVisible( false );
                    theInstrText.setText( insertThirdCard );
                    update( theInstrText.getGraphics() );
                    update( getGraphics() );

                    // Requested with true, like the second card of the first pass.
                    theDRClient = theAgent.waitForRecoveryCard( true );
                    //  get the ID
                    try {
                        id = theDRClient.getId();
                        // A third card must differ from both earlier trimmed IDs; a repeat of
                        // either is rejected before it is stored.
                        if ( Client.stringify( id ).substring( 2 ).
                             equals( theIDs.get( 0 ) )
                             || Client.stringify( id ).substring( 2 ).
                             equals( theIDs.get( 1 ) ) )
                        {
                         JOptionPane.showMessageDialog( null,
                                  "It appears you have inserted a previously inserted card again. Please insert another card.",
                                  "It appears you have inserted a previously inserted card again. Please insert another card.",
                                  JOptionPane.WARNING_MESSAGE );
                         return;
                        }
                        // Stored at position 2, the last slot used by getQueryGivenId in the
                        // three-card branch.
                        theIDs.add( 2, Client.stringify( id ).substring( 2 ) );
                    }
                    catch ( Exception e )
                    {
                     JOptionPane.showMessageDialog( null,
                              "Could not read this card. It appears faulty. Please try again.",
                              "Could not read this card. It appears faulty. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                     return;
                    }

                    // now check id
                    boolean is3Valid = theSource.isKeyValid( (String)theIDs.get( 2 ) );
                    // An unknown third card keeps theState here so the next click waits for
                    // another card.
                    if ( ! is3Valid )
                    {
                     JOptionPane.showMessageDialog( null,
                              "The card is not valid for this Datafort. Please try again.",
                              "The card is not valid for this Datafort. Please try again.",
                              JOptionPane.WARNING_MESSAGE );
                    }
                    else
                    {
                        theIndexes.add
                            ( 2, new Integer ( theSource.getCardIndex( (String)theIDs.get( 2 ) ) ) );

                        theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD3_INSERTED );
                        // Chains into RECOVERY_3_CARD3_INSERTED so the fields appear for the third
                        // card.
                        doAction();
                    }
                    break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD3_INSERTED:

                theInstrText.setText( enterCardInfo );
                update( theInstrText.getGraphics() );
                setUserInputVisible( true );
                update( getGraphics() );

                // The next click authenticates the third card with the typed values.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD3_INFO_IN);
            break;


            case MasterKeyArchiveProcessState.RECOVERY_3_CARD3_INFO_IN:

                try {


                // Checks the typed credentials on the third card's client; failure keeps this step
                // so the user can correct the fields.
                int auth3= theDRClient.authenticate( theUserNameField.getText(),
                                                     new String( thePasswordField.getPassword() ) );
                if ( 0 != auth3 )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }


                } catch ( Exception eee ) {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }



                    // The fields are not cleared; the next click hides them and starts the second
                    // pass.
                    theUserNames.add( 2, new String( theUserNameField.getText() ) );
                    thePasswords.add( 2, new String( thePasswordField.getPassword() ) );


                // No recursive call, so the second pass starts only on the next click.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD1_WAITING_2 );
                break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD1_WAITING_2:
                // Start of the three-card second pass: the three cards must return in their
                // first-pass order.
                theInstrText.setText( insertFirstCardAgain );
                setUserInputVisible( false );
                update( theInstrText.getGraphics() );
                update( getGraphics() );
                theDRClient = theAgent.waitForRecoveryCard( false );

                try {
                    // The re-inserted card must carry the first card's trimmed ID, otherwise this
                    // step repeats.
                    byte[] testid = theDRClient.getId();
                    if ( ! Client.stringify( testid ).substring( 2 ).
                        equals( theIDs.get( 0 ) ) )
                    {
                        JOptionPane.showMessageDialog
                                                    ( null,
                        "The incorrect card has been inserted. Please try another card.",
                        "The incorrect card has been inserted. Please try another card.",

                        JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                    // Unlocks the card with the credentials stored for position 0.
                    int auth = theDRClient.authenticate( (String)theUserNames.get( 0 ), (String)thePasswords.get( 0 ) );
                    if ( 0 != auth )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",

                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                }
                catch ( Exception ee )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }


                // With three cards the key is "crypto." plus the first card's ID, then the other
                // two IDs in ascending order of their card index.
                String dbinfo3 = theSource.getShareGivenProperty( getQueryGivenId( (String)theIDs.get( 0 ) ) );

                // The recovered secret is kept in secret1 until the final three-card step combines
                // it.
                secret1 = theDRClient.recoverSecret( Client.stringToByteArray( dbinfo3 ) );

                if ( secret1 ==
                     null )
                {

                    JOptionPane.showMessageDialog( null,
                                   "Secret cannot be recovered from the card. Please try again.",
                                   "Secret cannot be recovered from the card. Please try again.",

                                                   JOptionPane.WARNING_MESSAGE );
                    return;
                }

                // Moves on to the second card, which is requested on the next click.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD2_WAITING_2 );
                break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD2_WAITING_2:

                theInstrText.setText( insertSecondCardAgain );
                setUserInputVisible( false );
                update( theInstrText.getGraphics() );
                update( getGraphics() );
                theDRClient = theAgent.waitForRecoveryCard( false );
                try {
                    byte[] testid2 = theDRClient.getId();
                    // The second re-inserted card must match the ID stored at position 1.
                    if ( ! Client.stringify( testid2 ).substring( 2 ).
                         equals( theIDs.get( 1 ) ) )
                    {
                        JOptionPane.showMessageDialog( null,
                          "The incorrect card has been inserted. Please try another card.",
                          "The incorrect card has been inserted. Please try another card.",

                                                             JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                    // Unlocks the card with the credentials stored for position 1.
                    int auth2 = theDRClient.authenticate( (String)theUserNames.get( 1 ), (String)thePasswords.get( 1 ) );
                    if ( 0 != auth2 )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",

                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                }
                catch ( Exception ee )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }

                // Key for the second card: "crypto." plus its ID, then the first and third IDs
                // ordered by their card index.
                String dbinfo2 = theSource.getShareGivenProperty( getQueryGivenId( (String)theIDs.get( 1 ) ) );


                // Kept in secret2 until the last step combines all three secrets.
                secret2 = theDRClient.recoverSecret( Client.stringToByteArray( dbinfo2 ) );

                if ( secret2 ==
                     null )
                {
                    JOptionPane.showMessageDialog( null,
                                  "Secret cannot be recovered from the card. Please try again.",
                                  "Secret cannot be recovered from the card. Please try again.",
                                                   JOptionPane.WARNING_MESSAGE );
                                    return;
                }

                // The third card is requested on the next click.
                theState.setValue( MasterKeyArchiveProcessState.RECOVERY_3_CARD3_WAITING_2 );
                break;

            case MasterKeyArchiveProcessState.RECOVERY_3_CARD3_WAITING_2:

                theInstrText.setText( insertThirdCardAgain );
                setUserInputVisible( false );
                update( theInstrText.getGraphics() );
                update( getGraphics() );
                theDRClient = theAgent.waitForRecoveryCard( false );

                try {

                    byte[] testid3 = theDRClient.getId();
                    // The third re-inserted card must match the ID stored at position 2.
                    if ( ! Client.stringify( testid3 ).substring( 2 ).
                         equals( theIDs.get( 2 ) ) )
                    {
                        JOptionPane.showMessageDialog( null,
                     "The incorrect card has been inserted. Please try another card.",
                     "The incorrect card has been inserted. Please try another card.",
                                                             JOptionPane.WARNING_MESSAGE );

                        return;
                    }

                    // Unlocks the card with the credentials stored for position 2.
                    int auth3 = theDRClient.authenticate( (String)theUserNames.get( 2 ), (String)thePasswords.get( 2 ) );
                    if ( 0 != auth3 )
                    {
                        JOptionPane.showMessageDialog( null,
                                "Authentication for this card failed. Please try again.",
                                "Authentication for this card failed. Please try again.",

                                JOptionPane.WARNING_MESSAGE );
                        return;
                    }
                }
                catch ( Exception ee )
                {
                    JOptionPane.showMessageDialog( null,
                            "Authentication for this card failed. Please try again.",
                            "Authentication for this card failed. Please try again.",
                            JOptionPane.WARNING_MESSAGE );
                    return;
                }
                // Key for the third card: "crypto." plus its ID, then the first and second IDs
                // ordered by their card index.
                String dbinfo = theSource.getShareGivenProperty( getQueryGivenId( (String)theIDs.get( 2 ) ) );

                // A null result keeps this step, so the third card can be presented again while
                // secret1 and secret2 stay as recovered.
                secret3 = theDRClient.recoverSecret( Client.stringToByteArray( dbinfo ) );

                if ( secret3 ==
                     null )
                {

                    JOptionPane.showMessageDialog( null,
                                   "Secret cannot be recovered from the card. Please try again.",
                                   "Secret cannot be recovered from the card. Please try again.",

                                                   JOptionPane.WARNING_MESSAGE );
                    return;
                }


                // secret1 and secret2 were set by the two previous steps on earlier clicks; the
                // first pair is combined with xorArray and the result is combined with secret3.
                byte[] mk1 = InternalClient.xorArray( secret1, secret2 );
                byte[] mk2 = InternalClient.xorArray( mk1, secret3 );

                // Turned into text the same way as in the two-card flow, with the first two
                // characters of stringify dropped.
                theMasterKey = new String( Client.stringify( mk2 ).substring( 2 ) );

                // As in the two-card flow, finished is sent only when the next click runs DONE.
                theState.setValue( MasterKeyArchiveProcessState.DONE );
                break;


            // The state stays DONE, so every further click calls finished again; a null user skips
            // the notification.
            case MasterKeyArchiveProcessState.DONE:
                if ( theUser != null )
                {
                    theUser.finished();
                }
                break;

            // States with no case here, such as ILLEGAL, make the click do nothing.
            default:
          }
        }

    /**
     * Builds the key under which theSource holds the share for the card with the given trimmed ID:
     * "crypto.", then that card's ID, then the other IDs. With three cards the other two follow in
     * ascending card-index order, and on equal indexes the one at the later position comes first.
     * It reads theIDs and theIndexes, so it is meaningful only after the first pass filled them,
     * and it returns null when the minimum token count is neither 2 nor 3.
     */
    public String getQueryGivenId( String idstring )
    {
        String keyString = new String( "crypto." );
        if (theSource.getMinimumNumberOfTokens() == 2 )
       {
           // Any ID other than the first is treated as the second card, without checking that it
           // matches position 1.
           if ( theIDs.get( 0 ).equals( idstring ) )
           {

               return new String( keyString +
                                  theIDs.get( 0 ) + theIDs.get( 1 ) );
           }
           else
           {
               return new String( keyString +
                                  theIDs.get( 1 ) + theIDs.get( 0 ) );
           }
       }
       else if ( theSource.getMinimumNumberOfTokens() == 3 )
        {
            // Example with card indexes 5, 2 and 9 at positions 0, 1 and 2: ID0 compares 2 < 9 and
            // gives crypto.ID0ID1ID2; ID1 compares 5 < 9 and gives crypto.ID1ID0ID2; ID2 compares
            // 5 < 2, which fails, and gives crypto.ID2ID1ID0.
            String outString= null;
            if  ( theIDs.get( 0 ).equals( idstring ) ) {
                if ( ( (Integer)theIndexes.get( 1 ) ).intValue() <
                     ( (Integer)theIndexes.get( 2 ) ).intValue() ) {
                    outString= new String
                        ( keyString + theIDs.get( 0 ) +
                                    theIDs.get( 1 ) + theIDs.get( 2 ) );
                }
                else {
                    outString= new String
                        ( keyString + theIDs.get( 0 ) +
                                    theIDs.get( 2 ) + theIDs.get( 1 ) );
                }
            }
            else if ( theIDs.get( 1 ).equals( idstring ) ) {
                if ( ( (Integer)theIndexes.get( 0 ) ).intValue() <
                     ( (Integer)theIndexes.get( 2 ) ).intValue() ) {
                    outString= new String
                        ( keyString + theIDs.get( 1 ) +
                                    theIDs.get( 0 ) + theIDs.get( 2 ) );
                }
                else {
                    outString= new String
                        ( keyString + theIDs.get( 1 ) +
                                    theIDs.get( 2 ) + theIDs.get( 0 ) );
                }
            }
            else {
                // Any ID matching neither of the first two positions lands here and is treated as
                // the third card.
                if ( ( (Integer)theIndexes.get( 0 ) ).intValue() <
                     ( (Integer)theIndexes.get( 1 ) ).intValue() ) {
                    outString= new String
                        ( keyString + theIDs.get( 2 ) +
                                    theIDs.get( 0 ) + theIDs.get( 1 ) );
                }
                else {
                    outString= new String
                        ( keyString + theIDs.get( 2 ) +
                                    theIDs.get( 1 ) + theIDs.get( 0 ) );
                }
            }
            return outString;
        }

       else {
            // Reached when the minimum token count is neither 2 nor 3; the second pass is never
            // entered then, because START does not leave its own state.
            return null;
        }
    }

    /**
     * Returns null until the final second-pass step of either flow has combined the secrets; by
     * the time finished is called on the user, the value is already set.
     */
    public String getMasterKey()
    {
        return theMasterKey;
    }

}
