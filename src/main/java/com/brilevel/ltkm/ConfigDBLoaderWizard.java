/*
 * Lets the user pick a configuration database file, then loads, stores and processes it through
 * the shared cruncher while showing progress. buildAndAttachUI lays out instructions, a path field
 * with a Browse chooser, a titled progress bar and a load button, whose handler calls
 * loadConfigDBGivenLocation on the Swing event thread. The wizard registers itself as the
 * cruncher's ConfigDBProgressListener. Each callback changes the border title and bar value, then
 * forces an immediate repaint through updateProgressBar, because the event thread is busy with the
 * load. Both closing and finishing re-enable the parent UI and hide the frame rather than
 * disposing it.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.DiskUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * This class creates a window for loading and processing the configuration database.
 */
public class ConfigDBLoaderWizard extends BrilevelJFrame implements ConfigDBProgressListener
{
  /**
   * Parent window: it is re-enabled when this wizard closes or finishes, and it supplies the
   * cruncher, the auditors and the tree refresh.
   */
  protected LTKMUI theUI;

  public ConfigDBLoaderWizard (LTKMUI ui)
  {
    super (LTKMUI.TITLE_STRING);
    theUI = ui;
    // Closing only hides the frame, so the same wizard and its fields can be shown again, and it
    // hands control back by re-enabling the parent.
    addWindowListener (new WindowAdapter () {
      public void windowClosing (WindowEvent e)
      {
        theUI.setEnabled (true);
        setVisible (false);
      }
    });
    buildAndAttachUI ();
    setResizable (false);
    // Sizes the frame from the preferred sizes set below; with setResizable(false) that layout
    // stays fixed.
    pack ();
  }

  /**
   * builds the UI. Lays out various panels
   */

  public void buildAndAttachUI ()
  {
    /****************************************** MainPanel Begin ******************************/
    theMainPanel = new BrilevelJPanel ();
    // Stacks instructions, browse row and progress panel vertically; the load button panel is
    // added beneath this panel in the outer wincloser panel.
    theMainPanel.setLayout (new BoxLayout (theMainPanel, BoxLayout.Y_AXIS));
    theMainPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);

    theTopPanel = new BrilevelJPanel ();
    theTopPanel.setLayout (new BoxLayout (theTopPanel, BoxLayout.X_AXIS));
    BrilevelJTextArea theInstructionsText = new BrilevelJTextArea ();
    theInstructionsText.setBackground (BrilevelDefines.DCR_BACKGROUND);
    theInstructionsText.setText (
      "\n\n     Locate the configuration database file.\n\n\n\n "
    );
    theTopPanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 38));
    theTopPanel.add (theInstructionsText);
    theTopPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);

    theMiddlePanel = new BrilevelJPanel ();
    theMiddlePanel.setLayout (new BoxLayout (theMiddlePanel, BoxLayout.X_AXIS));
    theMiddlePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
    BrilevelJPanel theBrowsePanel = new BrilevelJPanel ();
    theBrowsePanel.setLayout (new BoxLayout (theBrowsePanel, BoxLayout.X_AXIS));
    BrilevelJPanel filler3 = new BrilevelJPanel ();
    theBrowsePanel.add (filler3);
    // Left margin of 370/37 = 10 pixels before the path field.
    filler3.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH/37, DCR_COMBO_HEIGTH));
    filler3.setBackground (BrilevelDefines.DCR_BACKGROUND);
    BrilevelJTextField thePickupLocation = new BrilevelJTextField ();
    theBrowsePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
    theBrowsePanel.add (thePickupLocation);
    thePickupLocation.setPreferredSize (new Dimension (80,DCR_COMBO_HEIGTH));
    thePickupLocation.setMinimumSize (new Dimension (80,DCR_COMBO_HEIGTH));
    theBrowsePanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, DCR_COMBO_HEIGTH));
    theBrowsePanel.setMaximumSize (new Dimension (DCR_WIZARD_WIDTH, DCR_COMBO_HEIGTH));
    BrilevelJPanel filler2 = new BrilevelJPanel ();
    filler2.setPreferredSize (new Dimension (10, DCR_COMBO_HEIGTH));
    filler2.setMaximumSize (new Dimension (10, DCR_COMBO_HEIGTH));
    filler2.setBackground (BrilevelDefines.DCR_BACKGROUND);
    theBrowsePanel.add (filler2);
    BrilevelJButton browseButton = new BrilevelJButton ("Browse...");
    // Opens a file chooser starting at the last chosen location, and on approval copies the chosen
    // path into the field and remembers it for the next open.
    browseButton.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e)
      {
        JFileChooser chooser = new JFileChooser ();
        //If a location has already been chosen, start the chooser there
        chooser.setCurrentDirectory (new File (theChooserDir));
        // Shows only files with the configuration database extension, though the user can still
        // type any path into the field.
        chooser.setFileFilter (new LTKMFileFilter (LTKMSystem.CDB_FILE_EXT));
        int returnVal = chooser.showOpenDialog (null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          thePickupLocation.setText (chooser.getSelectedFile ().getPath ());
          theChooserDir = new String (chooser.getSelectedFile ().getPath ());
        }
      }
    });
    BrilevelJPanel filler4 = new BrilevelJPanel ();
    filler4.setMinimumSize (new Dimension (15, DCR_COMBO_HEIGTH));
    filler4.setBackground (BrilevelDefines.DCR_BACKGROUND);
    theBrowsePanel.add (browseButton);
    theBrowsePanel.add (filler4);
    theMiddlePanel.add (theBrowsePanel);

    // theBottomPanel contains the "Load Config DB" button
    theBottomPanel = new BrilevelJPanel ();
    theBottomPanel.setLayout (new BoxLayout (theBottomPanel, BoxLayout.X_AXIS));
    theBottomPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);

    theBottomPanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 38));
    BrilevelJButton theNext = new BrilevelJButton ("Load Configuration Database");
    // Runs the whole load synchronously. loadConfigDBGivenLocation reports its own errors and
    // returns normally, so after any attempt the field is cleared, the bar hidden, the parent
    // re-enabled and its tree refreshed.
    theNext.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e)
      {
        // Only a non-existent path stops the load; File.exists also accepts a directory here.
        if (false == validateFileLocation (thePickupLocation.getText ())) {
          JOptionPane.showMessageDialog (null,
                                         "Illegal value for file location",
                                         LTKMUI.TITLE_STRING,
                                         JOptionPane.WARNING_MESSAGE);
          return;
        }
        String filepath = thePickupLocation.getText ();
        // A wrong extension only warns, and the load still goes ahead after the dialog is
        // dismissed.
        if(!filepath.endsWith(LTKMSystem.CDB_FILE_EXT))
        {
          JOptionPane.showMessageDialog (null,
            "File does not have an expected extension (" +
            LTKMSystem.CDB_FILE_EXT + "). This may not be a valid file.",
            LTKMUI.TITLE_STRING,
            JOptionPane.WARNING_MESSAGE);
        }
        loadConfigDBGivenLocation(filepath);
        thePickupLocation.setText ("");
        // Hides the bar so the next time the wizard is shown it starts without stale progress.
        configdbProgress.setVisible (false);
        theUI.setEnabled (true);
        theUI.refreshTree ();
        setVisible(false);
      }
    });
    BrilevelJPanel spaceTaker11 = new BrilevelJPanel ();
    spaceTaker11 =  new BrilevelJPanel ();
    spaceTaker11.setBackground (BrilevelDefines.DCR_BACKGROUND);
    spaceTaker11.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 20));
    BrilevelJPanel spaceTaker13 = new BrilevelJPanel ();
    spaceTaker13 =  new BrilevelJPanel ();
    spaceTaker13.setBackground (BrilevelDefines.DCR_BACKGROUND);
    spaceTaker13.setPreferredSize (new Dimension (10, 20));
    spaceTaker13.setMaximumSize (new Dimension (10, 20));
    spaceTaker13.setMinimumSize (new Dimension (10, 20));
    theBottomPanel.add (spaceTaker11);
    theBottomPanel.add (theNext);


    // the progress bar panel
    theProgressPanel = new BrilevelJPanel ();
    theProgressPanel.setLayout (new BorderLayout ());
    pbTitledBorder = BorderFactory.createTitledBorder (BorderFactory.createLineBorder (BrilevelDefines.DCR_BACKGROUND), "");
    pbTitledBorder.setTitleColor (Color.black);
    theProgressPanel.setBorder (pbTitledBorder);
    theProgressPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
    theProgressPanel.setForeground (Color.black);
    theProgressPanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 28));
    theProgressPanel.setMinimumSize (new Dimension (DCR_WIZARD_WIDTH, 28));

    // Range 0 to 100, so callback values are percentages; setValue clamps anything outside that
    // range.
    configdbProgress = new JProgressBar (0, 100);
    configdbProgress.setValue (0);
    configdbProgress.setBackground (BrilevelDefines.DCR_BACKGROUND);
    configdbProgress.setForeground (BrilevelDefines.DCR_BLUE);
    configdbProgress.setPreferredSize (new Dimension (330, PROGRESSBAR_HEIGHT));
    configdbProgress.setMinimumSize (new Dimension (330, PROGRESSBAR_HEIGHT));
    configdbProgress.setMaximumSize (new Dimension (330, PROGRESSBAR_HEIGHT));
    theProgressPanel.add (configdbProgress, BorderLayout.SOUTH);
    configdbProgress.setBorder (new EmptyBorder (0,0,0,0));

    theMainPanel.add (theTopPanel);
    theMiddlePanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 76));
    theMainPanel.add (theMiddlePanel);
    theMainPanel.add (theProgressPanel);

    theMainPanel.setBorder (BorderFactory.createRaisedBevelBorder ());
    theMainPanel.setPreferredSize (new Dimension (DCR_WIZARD_WIDTH, 192));
    theMainPanel.setMaximumSize (new Dimension (DCR_WIZARD_WIDTH, 192));


    // Outer container holding the bordered main panel above the load button row.
    BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel ();
    wincloser.setLayout (new BoxLayout (wincloser, BoxLayout.Y_AXIS));
    wincloser.add (theMainPanel);
    wincloser.add (theBottomPanel);
    getContentPane ().add (wincloser);
  }

  //----------------------------------listener code-------------------------------------//


  /**
   * update progress bar and panel.
   */
  public void updateProgressBar ()
  {
    // update paints synchronously with the component's Graphics, because repaint requests would
    // wait until the event thread finishes the load.
    configdbProgress.setVisible (true);
    configdbProgress.update (configdbProgress.getGraphics ());
    theProgressPanel.update (theProgressPanel.getGraphics());
    update (getGraphics ());
  }

  //------------------------------UI code below --------------------------------------//

  public boolean validateFileLocation (String path)
  {
    // Reports only whether the path exists, not whether it is readable or a regular file.
    File test = new File (path);
    return test.exists ();
  }

  public void loadConfigDBGivenLocation (String filePath)
  {
    configdbProgress.setVisible (true);
    // This title is painted before the synchronized block below, which may block while other code
    // holds the cruncher's monitor.
    pbTitledBorder.setTitle ("Waiting for any ongoing upload to LKM service to complete...");
    updateProgressBar ();

    // Registering this wizard makes the cruncher's progress callbacks drive the bar during load
    // and processing.
    ConfigDBCruncher cruncher = theUI.parent.getCDBCruncher ();

    // receive progress updates from the cruncher.
    theUI.parent.getCDBCruncher ().setCDBProgressListener (this);

    configdbProgress.setVisible (true);

    try {
      /* check if there is enough disk space left */
      long freeDiskSpace =
        DiskUtil.getFreeSpace (System.getProperty ("user.dir"));
      // A result of -1 is treated as unknown free space and skips the check; otherwise at least
      // MIN_DISK_SPACE_LEFT bytes must be free.
      if (freeDiskSpace != -1 && freeDiskSpace < MIN_DISK_SPACE_LEFT) {
        JOptionPane.showMessageDialog (this,
                                       "Insufficient disk space. " +
                                       "Please free some disk space on the LKM Server and try again. ",
                                       LTKMUI.TITLE_STRING,
                                       JOptionPane.WARNING_MESSAGE);
        return;
      }

      // Holding the cruncher's monitor keeps the tmp cleanup and the load, store and process steps
      // from interleaving with other code synchronized on the same cruncher.
      synchronized (cruncher) {
        // mkdirs first makes the relative tmp directory exist, so listFiles returns an array that
        // can be iterated.
        new File ("tmp").mkdirs ();
        File [] files = (new File ("tmp")).listFiles ();
        // Empties tmp of files left by earlier loads before the new database is extracted there.
        for (int i = 0; i < files.length; i++) {
          files [i].delete ();
        }
        // Order matters: the file is extracted into tmp, then stored, then processed, each step
        // working on what the previous one produced.
        cruncher.loadConfigDB (filePath, "tmp", theUI.parent.getAuditor ());

        // store the config db
        cruncher.storeConfigDB ();

        // process the config db
        cruncher.processConfigDB ();
      }
    } catch (Exception e) {
          // Clears the title and bar so a failed load leaves no partial progress showing.
          pbTitledBorder.setTitle ("");
          configdbProgress.setValue (0);
          update (getGraphics ());
          // The null check guards startsWith; a message beginning with the unknown-database prefix
          // gets the unsupported-source dialog, and every other failure gets the generic retry
          // message.
          if (e.getMessage() != null && e.getMessage().startsWith (BrilevelException.UNKNOWN_DB_ERROR)) {
            theUI.getAuditor ().log (Level.WARNING, "Unknown db error", e);
            JOptionPane.showMessageDialog (this,
                                           "This configuration database is from a DataFort not supported by this LKM." +
                                           "\nPlease ensure that you are using the correct version of the LKM.",
                                           LTKMUI.TITLE_STRING,
                                           JOptionPane.WARNING_MESSAGE);
          }
          else {
            theUI.getAuditor ().log (Level.WARNING, "Error loading and processing configuration database", e);
            JOptionPane.showMessageDialog (this,
                                           "Error loading and processing configuration database. Please try again.",
                                           LTKMUI.TITLE_STRING,
                                           JOptionPane.WARNING_MESSAGE);
          }
    }

  }

  // this method is only for testing purpose.
  public static void main (String [] args)
  {
    ConfigDBLoaderWizard test = new ConfigDBLoaderWizard (null);
    test.setVisible (true);
  }

/*
 * implementation of the interface ConfigDBProgressListener.
 */
  public void unZipProgressUpdate (int val)
  {
    // Callbacks that arrive while the wizard is hidden change nothing.
    if (!isVisible ()) return;
    pbTitledBorder.setTitle ("Unzipping the configuration database...");
    // Adds a fixed step per decoded or unzipped buffer, scaled from the expected encoded size; the
    // val argument is not used, and the running total is clamped at 100.
    configdbProgress.setValue (configdbProgress.getValue() +
                               (int) (100 * (400000f/ConfigDBReader.NAS_ENCODEDCONFIGDBSIZE)));
    updateProgressBar ();
  }

  /**
   * update progress bar while the configuration database is processed.
   */
  public void updateExtractInfo (int val)
  {
    if (!isVisible ()) return;
    pbTitledBorder.setTitle ("Processing the configuration database. Please be patient...");
    // Sets an absolute value from the step index: val 0 gives 12, val 7 gives 96, and val 8 or
    // above would give 108 or more, which the bar clamps to 100.
    configdbProgress.setValue ((val+1)*12);
    updateProgressBar ();
  }

  public void uudecodeProgressUpdate (int val)
  {
    if (!isVisible ()) return;
    pbTitledBorder.setTitle ("Decoding the configuration database...");
    configdbProgress.setValue (configdbProgress.getValue () +
                               (int) (100 * (400000f/ConfigDBReader.NAS_ENCODEDCONFIGDBSIZE)));
    updateProgressBar ();
  }

  public void newBar ()
  {
    // Unlike the other callbacks this reset runs even when the wizard is hidden.
    pbTitledBorder.setTitle ("");
    configdbProgress.setValue (0);
    updateProgressBar ();
  }

  /**
   * Last path picked in the chooser, used as the chooser's starting location on the next Browse.
   */
  private String theChooserDir = new String ("");

  // panels
  private BrilevelJPanel theMainPanel;
  private BrilevelJPanel theMiddlePanel;
  private BrilevelJPanel theBottomPanel;
  private BrilevelJPanel theTopPanel;
  private BrilevelJPanel theProgressPanel;

  // progress bar
  private JProgressBar configdbProgress;
  /**
   * Border around the progress panel whose title shows the current phase of the load.
   */
  private TitledBorder pbTitledBorder;

  /* geometry of the window */

  public static final int DCR_WIZARD_WIDTH    = 37 * 10;
  public static final int DCR_WIZARD_HEIGTH    = 23 * 10;

  public static final int DCR_COMBO_HEIGTH    = 25;

  public static final int PROGRESSBAR_HEIGHT = 8;

  /**
   * 150 * 1024 * 1024 = 157,286,400 bytes, which still fits in an int.
   */
  private static final int MIN_DISK_SPACE_LEFT = 150*1024*1024; // 150 MB.
}
