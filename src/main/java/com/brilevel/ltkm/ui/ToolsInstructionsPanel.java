/*
 * Builds a fixed-size Swing panel that shows the name, purpose and usage text of one of three
 * tools, plus a button that launches that tool. The constructor stacks five rows with a vertical
 * BoxLayout: an image row, a heading row, a purpose row, a usage row and a button row. setData
 * picks the tool by indexing four parallel arrays and stores that index. The button listener reads
 * the stored index later to choose which LTKMUI launch method to call. Until setData runs, the
 * button has no text and theIndex is 0, so a click would start the first tool.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.LTKMUI;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public class ToolsInstructionsPanel extends BrilevelJPanel {

	public ToolsInstructionsPanel(LTKMUI ui) {
		theUI = ui;
		// Preferred and minimum size are both 550x450, so the surrounding layout cannot squeeze
		// the panel below that size.
		setPreferredSize( new Dimension(550,450));
		setMinimumSize( new Dimension(550,450));
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS));

		BrilevelJPanel upperPadding = new BrilevelJPanel();
		upperPadding.setLayout( new BoxLayout( upperPadding, BoxLayout.X_AXIS));
		// ImageIcon built from a String treats it as a file name, so this path resolves against
		// the process working directory and not the classpath.
		upperPadding.add( new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash1.gif"), BrilevelJLabel.LEFT));
		add( upperPadding);

			//tool title
		BrilevelJPanel headingPanel = new BrilevelJPanel();
		headingPanel.setPreferredSize( new Dimension(550, 20));
		headingPanel.setLayout( new BoxLayout( headingPanel, BoxLayout.X_AXIS));
		BrilevelJLabel theHeadingLabel = new BrilevelJLabel();
		theHeadingLabel.setFont( new Font("SansSerif", Font.BOLD, 12));
		theHeadingLabel.setForeground( BrilevelDefines.DCR_BLUE);
		theHeadingLabel.setText( "     Tool:      ");
		
		
		// LEFT_LBL_SIZE fixes the width of the left caption column, so the value labels in the
		// heading, purpose and usage rows all start at the same x position.
		theHeadingLabel.setPreferredSize( new Dimension ( LEFT_LBL_SIZE, 20));
		theHeadingLabel.setMinimumSize( new Dimension ( LEFT_LBL_SIZE, 20));
		// A maximum height of 20 keeps the vertical BoxLayout from stretching the heading row when
		// the panel has spare height.
		headingPanel.setMaximumSize( new Dimension( 550, 20));
		theToolNameLbl = new BrilevelJLabel();
		theToolNameLbl.setFont( new Font("SansSerif", Font.PLAIN, 11));

		headingPanel.add( theHeadingLabel);
		headingPanel.add( theToolNameLbl);
		add( headingPanel);

			//tool description
		BrilevelJPanel descPanel = new BrilevelJPanel();
		descPanel.setPreferredSize( new Dimension(550,20));
		// The purpose row may grow up to 40 pixels high, which matches the 40-pixel caption label
		// set below.
		descPanel.setMaximumSize( new Dimension(550,40));		
		descPanel.setLayout( new BoxLayout( descPanel, BoxLayout.X_AXIS));
		BrilevelJLabel theDescLabel = new BrilevelJLabel();
		theDescLabel.setForeground( BrilevelDefines.DCR_BLUE);
		theDescLabel.setFont( new Font("SansSerif", Font.BOLD, 12));
		theDescLabel.setText( "     Purpose:   ");
		theDescLabel.setPreferredSize( new Dimension( LEFT_LBL_SIZE, 40));
		theDescLabel.setMinimumSize( new Dimension( LEFT_LBL_SIZE, 40));
		theToolDescLbl = new BrilevelJLabel();
		theToolDescLbl.setFont( new Font("SansSerif", Font.PLAIN, 11));
		descPanel.add( theDescLabel);
		descPanel.add( theToolDescLbl);
		add( descPanel);

			//tool usage
		BrilevelJPanel useLabelWrapper = new BrilevelJPanel();
		// The caption sits above an empty filler panel, so "Usage:" stays at the top of the
		// 120-pixel row instead of being centred beside the taller text area.
		useLabelWrapper.setLayout( new BoxLayout( useLabelWrapper, BoxLayout.Y_AXIS));
		BrilevelJPanel usePanel = new BrilevelJPanel();
		usePanel.setPreferredSize( new Dimension(550,120));
		usePanel.setMaximumSize( new Dimension(550,120));
		usePanel.setLayout( new BoxLayout( usePanel, BoxLayout.X_AXIS));
		BrilevelJLabel theUseLabel = new BrilevelJLabel();
		theUseLabel.setFont( new Font("SansSerif", Font.BOLD, 12));
		theUseLabel.setText( "   Usage:      ");
		theUseLabel.setForeground( BrilevelDefines.DCR_BLUE);
		theUseLabel.setPreferredSize( new Dimension( LEFT_LBL_SIZE, 20));
		theUseLabel.setMaximumSize( new Dimension( LEFT_LBL_SIZE, 20));
		useLabelWrapper.add( theUseLabel);
		useLabelWrapper.add( new BrilevelJPanel());
		theToolUsage = new BrilevelJTextArea();
		// Line wrapping lets long usage sentences fit the text area width. The usage strings also
		// contain their own explicit line breaks.
		theToolUsage.setLineWrap( true);
		theToolUsage.setFont( new Font("SansSerif", Font.PLAIN, 11));
		usePanel.add( useLabelWrapper);
		usePanel.add( theToolUsage);
		add( usePanel);

			//button
		BrilevelJPanel buttonPanel = new BrilevelJPanel();
		buttonPanel.setPreferredSize( new Dimension(550,20));
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS));
		// bPanel takes 275 pixels, half the 550 width, and pushes the button toward the right.
		// bRightPanel is fixed at 20x20 and leaves a small gap at the right edge.
		BrilevelJPanel bPanel = new BrilevelJPanel();
		bPanel.setPreferredSize( new Dimension(275,20));
		BrilevelJPanel bRightPanel = new BrilevelJPanel();
		bRightPanel.setPreferredSize( new Dimension(20,20));
		bRightPanel.setMaximumSize( new Dimension(20,20));
		bRightPanel.setMinimumSize( new Dimension(20,20));
		theButton = new BrilevelJButton();
		buttonPanel.add( bPanel);
		buttonPanel.add( theButton);
		buttonPanel.add( bRightPanel);

		// theIndex is read at click time, so the button follows whatever setData last selected. A
		// value outside 0 to 2 matches no case and the click does nothing.
		theButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				switch( theIndex) {
				case 0: theUI.launchFileDiagnostic(); break;
				case 1: theUI.launchConfigDBLoader(); break;
				case 2: theUI.launchRCReportWizard(); break;
				}
			}
		});
		add( buttonPanel);
	}

	/**
	 * index must be 0, 1 or 2, because any other value throws ArrayIndexOutOfBoundsException from
	 * the arrays. For example, setData(1) shows "Load Configuration Database" and its usage text,
	 * and the button then calls launchConfigDBLoader.
	 */
	public void setData( int index) {
		theIndex = index;
		theToolNameLbl.setText( theTools[index]);
		theToolDescLbl.setText( theDescriptions[index]);
		theToolUsage.setText( theUsages[index]);
		theButton.setText( theButtonText[index]);
		theButton.setVisible( true);
	}

	/**
	 * These values match the positions in theTools, theDescriptions, theUsages and theButtonText,
	 * and the cases in the button listener.
	 */
	static public int	T_RECOVER_DATA = 0;
	static public int	T_LOAD_DB = 1;
	static public int	T_IDENTIFY_CARD = 2;

	/**
	 * The leading spaces indent each tool name within its label, on top of the fixed caption
	 * width.
	 */
	static public String theTools[] = { "               Recover Data",
										"               Load Configuration Database",
										"               Identify Recovery Card" };

	static public String theDescriptions[] = {	"          Analyze/Decrypt a Cryptainer",
												"          Add a new configuration database to the Lifetime Key Management System",
												"          Check Recovery Card Attributes" };
												
	/**
	 * Entries must stay in the same order as theTools and the listener's switch cases, or the text
	 * shown will not match the tool launched.
	 */
	private String theUsages[] =
	{
			"To launch this tool:\n - Click the button below.\n\n" +
			"Follow the prompts to locate a file from the Cryptainer to restore. " +
			"A report on\npossible recovery options will be displayed. ",

			"To launch this tool:\n - Right-click on a device in the 'DataFort Appliances' list on the left of the \n" +
			"   screen OR\n" +
			" - Click on the button below.\n\n" +
			"Follow the prompts to locate a configuration database file, and wait for the load\noperation to complete.",

			"To launch this tool:\n - Click the button below.\n\n" +
			"Insert a Recovery Card and follow the prompts to view available information."
	};
	
	/**
	 * There is one entry per tool, and all three are the same. The padding spaces widen the
	 * button.
	 */
	private String theButtonText[] =
	{
			"             Launch Tool           ",
			"             Launch Tool           ",
			"             Launch Tool           "
	};
	
	private LTKMUI				theUI;
	private BrilevelJLabel			theToolNameLbl;
	private BrilevelJLabel			theToolDescLbl;
	private BrilevelJTextArea		theToolUsage;
	private BrilevelJTextArea		theToolComments;
	private BrilevelJButton		theButton;
	
	/**
	 * Holds the last index passed to setData and stays 0 until the first call.
	 */
	private int					theIndex;
	
	/**
	 * Pixel width shared by the Tool, Purpose and Usage caption labels.
	 */
	static private int			LEFT_LBL_SIZE = 100;
}
