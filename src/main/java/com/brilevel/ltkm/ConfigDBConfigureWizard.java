/*
 * Two-step Swing window that sets how often a configuration database file is loaded for one
 * DataFort, or removes that schedule. The first screen reads a count and a unit and turns them
 * into an interval from CronManager delays. A zero interval removes the existing pickup task; any
 * other interval switches to the second screen. The second screen takes a file path, builds a
 * DataFortPickupTask and hands it to the CronManager. The target DataFort and the interval are
 * kept in fields between the two screens, so setTargetDataFort must run before Next or Finish is
 * used.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.DataFortPickupTask;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJComboBox;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;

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

/** Wizard used to schedule periodic loading of a configuration database for a DataFort. */

    public class ConfigDBConfigureWizard extends BrilevelJFrame {

        /**
         * Main application window; the cron manager and auditor are reached through it, and it is
         * re-enabled whenever the wizard closes.
         */
        protected LTKMUI theUI;
        
        protected BrilevelJPanel theMainPanel;
        /**
         * Text area at the top of the wizard; setTargetDataFort replaces its placeholder text with
         * the DataFort name and the current schedule.
         */
        protected BrilevelJTextArea theTextOnTop;
        /**
         * theMiddlePanel_1 and theBottomPanel_1 form the first screen, and theMiddlePanel_2 and
         * theBottomPanel_2 form the second; advanceScreen and resetScreen make sure only one pair
         * is visible at a time.
         */
        protected BrilevelJPanel theMiddlePanel_1;
        protected BrilevelJPanel theBottomPanel_1;
        protected BrilevelJPanel theMiddlePanel_2;
        protected BrilevelJPanel theBottomPanel_2;

        /**
         * Fixed window size in pixels; the panel heights below are derived by subtracting from
         * DCR_WIZARD_HEIGTH, so changing it resizes every row.
         */
        public static final int DCR_WIZARD_WIDTH = 370;
        public static final int DCR_WIZARD_HEIGTH = 215;
        public static final int DCR_COMBO_HEIGTH = 20;

        /**
         * Set by setTargetDataFort; the Next handler, the Finish handler and getStartString all
         * dereference it, so it must be set first.
         */
        protected DataFort theTargetDF;
	protected BrilevelJComboBox theFrequency;
	/**
	 * Written by the Next handler and read by the Finish handler; it is non-zero whenever the
	 * second screen is shown, because a zero interval never advances.
	 */
	protected long theTargetInterval;


        public ConfigDBConfigureWizard(LTKMUI ui){
            super(LTKMUI.TITLE_STRING);
            theUI = ui;

            // Closing the window only hides it and returns it to the first screen, so the same
            // instance can be shown again.
            this.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e){
                    theUI.setEnabled(true);
                    resetScreen();
                    setVisible(false);
                } }); // on close, re-enable the main UI and reset the wizard

            buildAndAttachUI();
            setResizable(false);
            pack();
        }

        public void buildAndAttachUI(){
            BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel();
            theMainPanel = new BrilevelJPanel();
            theMainPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theMainPanel.setLayout(new BoxLayout(theMainPanel, BoxLayout.Y_AXIS));

            BrilevelJPanel theEncloser = new BrilevelJPanel();
            theEncloser.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theEncloser.setLayout(new BoxLayout(theEncloser, BoxLayout.Y_AXIS));

            // top panel consist of instructions
            BrilevelJPanel theTopPanel = new BrilevelJPanel();
            theTopPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theTextOnTop = new BrilevelJTextArea();
            theTextOnTop.setBackground(BrilevelDefines.DCR_BACKGROUND);
            // Placeholder only; setTargetDataFort overwrites it with setText.
            theTextOnTop.append("\n\n    Update Configuration for DataFort\n     ID: ");
            // 215 - 108 leaves a 107-pixel instruction area; preferred, maximum and minimum sizes
            // are equal so BoxLayout keeps that height fixed.
            theTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 108)); // arbitrary empirical value
            theTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 108)); // arbitrary empirical value
            theTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 108)); // arbitrary empirical value
            theTopPanel.add(theTextOnTop);

            // middle panel for input of the update frequency
            theMiddlePanel_1  = new BrilevelJPanel();
            theMiddlePanel_1.setLayout(new BoxLayout(theMiddlePanel_1, BoxLayout.X_AXIS));
            BrilevelJLabel theInstructions = new BrilevelJLabel("  Load configuration database every    ");
            theInstructions.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theMiddlePanel_1.add(theInstructions);

            theMiddlePanel_1.setBackground(BrilevelDefines.DCR_BACKGROUND);
            // 215 - 155 gives a fixed 60-pixel row for the count and unit.
            theMiddlePanel_1.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 155)); // arbitrary empirical value
            theMiddlePanel_1.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 155)); // arbitrary empirical value
            theMiddlePanel_1.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 155)); // arbitrary empirical value
            
            BrilevelJPanel theChoicePanel = new BrilevelJPanel();
            theChoicePanel.setLayout(new BoxLayout(theChoicePanel, BoxLayout.X_AXIS));
            theChoicePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

            // Declared final so the Next listener can read it; the default of "1" means one unit
            // of the chosen interval.
            final BrilevelJTextField numOfValue = new BrilevelJTextField("1");
            numOfValue.setMinimumSize(new Dimension(50, DCR_COMBO_HEIGTH));
            numOfValue.setMaximumSize(new Dimension(50, DCR_COMBO_HEIGTH));
            theChoicePanel.add(numOfValue);
            numOfValue.setPreferredSize(new Dimension(20,DCR_COMBO_HEIGTH));

            BrilevelJPanel filler1  = new BrilevelJPanel();
            theChoicePanel.add(filler1);
            filler1.setPreferredSize(new Dimension(10,DCR_COMBO_HEIGTH));
            filler1.setBackground(BrilevelDefines.DCR_BACKGROUND);

            // theIntervals is an instance field with an initializer, so it is already filled when
            // the constructor calls this method; the Next handler maps the selected index by
            // position.
            theFrequency = new BrilevelJComboBox(theIntervals);
            theFrequency.setPreferredSize(new Dimension(277,DCR_COMBO_HEIGTH));
            theFrequency.setMaximumSize(new Dimension(277,DCR_COMBO_HEIGTH));
            theChoicePanel.add(theFrequency);
	    BrilevelJPanel filler11  = new BrilevelJPanel();
            theChoicePanel.add(filler11);
            filler11.setPreferredSize(new Dimension(10,DCR_COMBO_HEIGTH));
            filler11.setBackground(BrilevelDefines.DCR_BACKGROUND);
	    theMiddlePanel_1.add(theChoicePanel);
            theMiddlePanel_1.add(filler11);

            theMiddlePanel_2 = new BrilevelJPanel();
            theMiddlePanel_2.setLayout(new BoxLayout(theMiddlePanel_2, BoxLayout.Y_AXIS));
            BrilevelJPanel tempPanelForLbl = new BrilevelJPanel();
	    tempPanelForLbl.setBackground(BrilevelDefines.DCR_BACKGROUND);
            tempPanelForLbl.setLayout(new BoxLayout(tempPanelForLbl, BoxLayout.X_AXIS));
            BrilevelJLabel theBrowseInstruction = new BrilevelJLabel("    Specify path to configuration database file to be loaded :               ");
	    theBrowseInstruction.setBackground(BrilevelDefines.DCR_BACKGROUND);
            tempPanelForLbl.add(theBrowseInstruction);
            theMiddlePanel_2.add(tempPanelForLbl);
            theMiddlePanel_2.setBackground(BrilevelDefines.DCR_BACKGROUND);
            BrilevelJPanel theBrowsePanel = new BrilevelJPanel();
            theBrowsePanel.setLayout(new BoxLayout(theBrowsePanel, BoxLayout.X_AXIS));
            theBrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
            // 215 - 175 gives a fixed 40-pixel row for the path field and the Browse button.
            theBrowsePanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 175));
            theBrowsePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH - 175));
            theBrowsePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,DCR_WIZARD_HEIGTH - 175));
            final BrilevelJTextField thePickupLocation = new BrilevelJTextField();
            BrilevelJPanel fillerx = new BrilevelJPanel();
            fillerx.setPreferredSize(new Dimension(10,DCR_COMBO_HEIGTH));
	    fillerx.setMaximumSize(new Dimension(10,DCR_COMBO_HEIGTH));
	    fillerx.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theBrowsePanel.add(fillerx);
            theBrowsePanel.add(thePickupLocation);
            thePickupLocation.setPreferredSize(new Dimension(250,DCR_COMBO_HEIGTH));
            thePickupLocation.setMinimumSize(new Dimension(250,DCR_COMBO_HEIGTH));
	    thePickupLocation.setMaximumSize(new Dimension(250,DCR_COMBO_HEIGTH));
	    BrilevelJPanel filler2 = new BrilevelJPanel();
	    filler2.setBackground(BrilevelDefines.DCR_BACKGROUND);
	    theBrowsePanel.add(filler2);
	    BrilevelJPanel fillery= new BrilevelJPanel();
	    fillery.setPreferredSize(new Dimension(10,DCR_COMBO_HEIGTH));
	    fillery.setMinimumSize(new Dimension(10,DCR_COMBO_HEIGTH));
	    fillery.setMaximumSize(new Dimension(10,DCR_COMBO_HEIGTH));
	    fillery.setBackground(BrilevelDefines.DCR_BACKGROUND);
            BrilevelJButton browseButton = new BrilevelJButton("Browse...");
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    final JFileChooser chooser = new JFileChooser();
                    // theChooserDir starts empty and later holds the last chosen file's path, so
                    // the next Browse starts from that location.
                    chooser.setCurrentDirectory(new java.io.File(theChooserDir));
                    if ( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null) ) {
			thePickupLocation.setText(chooser.getSelectedFile().getPath());
                        theChooserDir = new String (chooser.getSelectedFile().getPath());
                    }
                }
            });
            theBrowsePanel.add(browseButton);	
	    theBrowsePanel.add(fillery);
            theMiddlePanel_2.add(theBrowsePanel);

            // The second screen starts hidden until advanceScreen shows it.
            theMiddlePanel_2.setVisible(false);

                        // bottom panel to contain the Next button
           theBottomPanel_1 = new BrilevelJPanel();
           theBottomPanel_1.setLayout(new BoxLayout(theBottomPanel_1, BoxLayout.X_AXIS));
            final BrilevelJButton theNext_1 = new BrilevelJButton("Next");
            
	    theNext_1.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
						long interval;
						int num = 0;
						try{
							// parseInt runs even when "never" is selected, so a non-numeric entry
							// is rejected there too; a count of 0 or below passes only for
							// "never".
							num= Integer.parseInt(numOfValue.getText());
							if (num <= 0 && theFrequency.getSelectedIndex() != 4) // only "never" takes no interval
								throw new NumberFormatException();
						}catch(Exception numformate){
							javax.swing.JOptionPane.showMessageDialog(null, "The number entered appears to be invalid. Please try again.");
							return;
						}
						switch (theFrequency.getSelectedIndex()){
							case 0: // hours
								// For example, "3" with "days" selected gives 3 *
								// CronManager.DAY_DELAY.
								interval = num*CronManager.HOUR_DELAY;
								break;
							case 1: // days
								interval=num*CronManager.DAY_DELAY;
								break;
							case 2: // weeks
								interval=num*CronManager.WEEK_DELAY;
								break;
							case 3: // months
								interval=num*CronManager.MONTH_DELAY;
								break;
							case 4: // never
								interval=0;
								break;
							default:
								interval=0;
								break;
						}
						// Stored before branching so the Finish handler can use it after
						// advanceScreen.
						theTargetInterval = interval;
						// A zero interval means "never": the existing pickup task for this
						// DataFort is removed, a result dialog is shown, and the wizard stays on
						// the first screen.
						if(interval==0){
                                                	boolean deleted=true;
							try {
                                                                        theUI.parent.getCronManager().
                                                                                removeConfigDBPickupTask(theTargetDF.getID());
                                                                } catch (Exception f){
                                                                        deleted=false;
                                                                }
                                                                if(true==deleted)
                                                                	javax.swing.JOptionPane.showMessageDialog(null,
                                                                        	"Update deleted.", LTKMUI.TITLE_STRING,JOptionPane.INFORMATION_MESSAGE);
                                                                else
                                                                        javax.swing.JOptionPane.showMessageDialog(null,
                                                                                "Update could not be deleted.", LTKMUI.TITLE_STRING,JOptionPane.INFORMATION_MESSAGE);
						} else {
                    				advanceScreen();
                                	}
                        }
                    });
	    theBottomPanel_1.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
            theBottomPanel_1.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 53));
            theBottomPanel_1.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
            theBottomPanel_1.setBackground(BrilevelDefines.DCR_BACKGROUND);
	    BrilevelJPanel filler4 = new BrilevelJPanel();
	    filler4.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
	    filler4.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theBottomPanel_1.add(filler4);
            theBottomPanel_1.add(theNext_1);

            theBottomPanel_2 = new BrilevelJPanel(); 
	   theBottomPanel_2.setLayout(new BoxLayout(theBottomPanel_2, BoxLayout.X_AXIS));
	    theBottomPanel_2.setBackground(BrilevelDefines.DCR_BACKGROUND);
            final BrilevelJButton theNext_2 = new BrilevelJButton("Finish");
            theNext_2.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
			  // Only checks that the path exists at the moment Finish is pressed.
			  if(false == validateFileLocation(thePickupLocation.getText())){
					javax.swing.JOptionPane.showMessageDialog(null, "Illegal value for file location", LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
					return;
			  }
			
			// Combines the DataFort ID, the interval saved by the Next handler and the typed path.
			DataFortPickupTask task = buildDataFortTask(theTargetDF.getID(), theTargetInterval, thePickupLocation.getText());
			try {
				theUI.parent.getCronManager().addConfigDBPickupTask(task);
			} catch (Exception f){
                		// BrilevelException failures are not logged here; other exceptions are
                		// logged at WARNING, and the same dialog is shown in both cases.
                		if( false == ( f instanceof BrilevelException) )
                   			theUI.getAuditor().log(java.util.logging.Level.WARNING,
                                           "Failure to setup pickup task.", f);
                		javax.swing.JOptionPane.showMessageDialog(null, "Failure to setup pickup task. Please try again.", 
						LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE);
                		
			}
			// Reached whether or not the task was added, so the wizard also closes and resets
			// after a failure.
			resetScreen();
			// Clears only the path; the count and unit fields keep their values for the next use.
			thePickupLocation.setText("");
			theUI.setEnabled(true);
                        setVisible(false);
                    }
            });
            BrilevelJPanel filler7 = new BrilevelJPanel();
            filler7.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
            filler7.setBackground(BrilevelDefines.DCR_BACKGROUND);
            theBottomPanel_2.add(filler7);
            theBottomPanel_2.add(theNext_2);
            theBottomPanel_2.setVisible(false);

       

            theEncloser.add(theTopPanel);
            theEncloser.setBorder(BorderFactory.createRaisedBevelBorder());
            theEncloser.add(theMiddlePanel_1);
            theEncloser.add(theMiddlePanel_2);
            // 215 - 38 = 177 pixels for the bordered area, leaving 38 for the button row below it.
            theEncloser.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH -38));
	    theEncloser.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH -38));
	    theEncloser.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH -38));
	    
	    theMainPanel.add(theEncloser);
            
	    theMainPanel.add(theBottomPanel_1);
            theMainPanel.add(theBottomPanel_2);

            theMainPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
	    
	    wincloser.add(theMainPanel);
            getContentPane().add(wincloser);
        }

        /**
         * Method used to set the DataFort that this update settings applies to
         *
         * @param DataFort df DataFort for which settings are to be set.
         */
        public void setTargetDataFort(DataFort df){
            // Must be called before the wizard is used, since the handlers and getStartString rely
            // on this field.
            theTargetDF = df;           
            // Replaces the placeholder text and then appends the schedule summary; if
            // getStartString fails, it shows its own dialog and an empty string is appended.
            theTextOnTop.setText("\n" + " Configure uploads for DataFort " + "\n" + " Name: "+ theTargetDF.getName());
            theTextOnTop.append("\n\n " + getStartString());
        }

        /**
         * Brings about the effect of next on the screen.
         */
        public void advanceScreen(){
            // Shows the second screen; the count and unit stay in their fields for when
            // resetScreen brings the first screen back.
            theBottomPanel_1.setVisible(false);
            theBottomPanel_2.setVisible(true);
            theMiddlePanel_1.setVisible(false);
            theMiddlePanel_2.setVisible(true);
        }

        /**
         * Brings about the effect of cancel on the screen.
         */
        public void resetScreen(){
            // Returns to the first screen without clearing any input.
            theBottomPanel_2.setVisible(false);
            theBottomPanel_1.setVisible(true);
            theMiddlePanel_2.setVisible(false);
            theMiddlePanel_1.setVisible(true);
        }
	/**
	 * Method to check if the value entered is a valid path
	 *
	 * @param String location String path being validated
	 * @return boolean True if file location is valid.
	 */
	public boolean validateFileLocation(String location){
		// Returns the result of File.exists, so any existing path passes, whether it is a file or
		// a directory.
		File test = new File(location);
		if(test.exists())
		 return true;
		else
		 return false;
	}	
	/**
	 * Method to build a DataFortPickUpTask object with given parameters
	 * @param String dfid DataFort id
	 * @param long interval Time interval between consecutive jobs
	 * @param String loc Path of file to be laoded
	 */
	protected DataFortPickupTask buildDataFortTask(String dfid, long interval, String loc ){
			// theUI.parent is the same object whose CronManager the Finish handler then registers
			// this task with.
			return new DataFortPickupTask(dfid, interval, loc, theUI.parent);
	}

        /**
         * main for testing the wizard
         */
        public static void main(String[] args){
            ConfigDBConfigureWizard test = new ConfigDBConfigureWizard(null);
            test.setVisible(true);
        }

        /**
         * The order matters: the Next handler maps indexes 0 to 4 positionally to hours, days,
         * weeks, months and never.
         */
        final public String[] theIntervals = {"hours", "days", "weeks", "months", "never"};

  /**
   * Builds a summary of the DataFort's current schedule from the interval and location the
   * CronManager reports. The interval is expressed in the largest unit that divides it evenly,
   * checked in the order months, weeks, days, then hours.
   */
  public String getStartString(){
    try{
      String cleanPlace = null;
      long time = theUI.parent.getCronManager().getUpdateTime(theTargetDF.getID());
      String place = theUI.parent.getCronManager().getUpdatePlace(theTargetDF.getID());
      if(place != null){
            // Paths of 50 characters or more are shortened; for example, a 70-character path shows
            // its first 50 characters followed by "... ".
            if (place.length() < 50) {
              cleanPlace = place;
            }
            else {
              cleanPlace = place.substring(0,50) + (new String("... "));
            }
      }

      String msgText;
      // An interval of 0 means no pickup task is scheduled for this DataFort.
      if (time == 0) msgText = new String("No updates have been configured for this datafort."); // never
      else if ((time % CronManager.MONTH_DELAY) == 0) {
        msgText = new String("Updates every " + (time/CronManager.MONTH_DELAY) + " months from \n " + cleanPlace + ".");
      } else if ((time % CronManager.WEEK_DELAY) == 0) {
        msgText = new String("Updates every " + (time/CronManager.WEEK_DELAY) + " weeks from \n " + cleanPlace + ".");
      } else if ((time % CronManager.DAY_DELAY) == 0) {
        msgText = new String("Updates every " + (time/CronManager.DAY_DELAY) + " days from \n " + cleanPlace + ".");
      } else {
				// Hours is the fallback; the division is integer division, so any remainder
				// smaller than an hour is dropped from the text.
				msgText = new String("Updates every " + (time/CronManager.HOUR_DELAY) + " hours from \n " + cleanPlace + ".");
      }
      return msgText;
    } catch (Exception e){
	    // Uses the same logging rule as the Finish handler: only exceptions that are not
	    // BrilevelException are written to the auditor.
	    if( false == ( e instanceof BrilevelException) )
		    theUI.getAuditor().log(java.util.logging.Level.WARNING,
						    "Error reading DataFort settings.", e);
	    JOptionPane.showMessageDialog(this, 
			    "Error reading DataFort settings. Please try again.",
			    LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
    }
    // Reached only after a failure, so the caller appends nothing to the top text.
    return new String("");
  }
    /**
     * Remembered across Browse clicks for the lifetime of this wizard; the field initializer runs
     * before the constructor body builds the UI.
     */
    private String theChooserDir = new String(""); 
    };
