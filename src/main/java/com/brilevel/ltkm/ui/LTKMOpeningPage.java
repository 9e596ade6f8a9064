/*
 * Builds a fixed-size Swing panel that stacks, top to bottom, a splash picture, three blank spacer
 * labels, a title picture and a column of bold one-line text areas, of which only the build and
 * version rows carry text. The constructor fixes the size and then builds the panel, so every
 * instance comes out fully populated. A second builder assembles a seven-row grid of picture
 * slices in which rows two, four and six hold image buttons that call the matching launch method
 * on the owning LTKMUI. main shows the opening page in a plain frame for a quick visual check.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.LTKMUI;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LTKMOpeningPage
    extends BrilevelJPanel
{
  /**
   * Owning UI, read only by the button listeners of the tools page; the opening-page build never
   * touches it, so a null value is tolerated there.
   */
  private LTKMUI theUI;

  /**
   * ----------------------------------------------------------------------
   *
   * Opening page of the LTKM tool.
   *
   * @param ui the parent component.
   */
  public
  LTKMOpeningPage(
   LTKMUI ui
   ) {
    theUI = ui;

    // set up gui stuff here
    this.setPreferredSize(new Dimension(550, 450));
    // Minimum equal to preferred keeps a BoxLayout parent from squeezing the panel below 550x450.
    this.setMinimumSize(new Dimension(550, 450));
    buildAndAttachUI();
  }

   private void
   buildAndAttachUI()
   {
     // Vertical stacking gives the order: splash row, spacer block, title row, then one row per
     // introduction entry.
     this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
     BrilevelJPanel upperPadding = new BrilevelJPanel();
     upperPadding.setLayout(new BoxLayout(upperPadding, BoxLayout.X_AXIS));
     // ImageIcon(String) loads from a file path relative to the working directory, not from the
     // classpath; a missing file yields an empty label rather than an exception.
     upperPadding.add(new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash1.gif") , SwingConstants.LEFT));
     this.add(upperPadding);

     BrilevelJPanel padding = new BrilevelJPanel();
     padding.setLayout(new BoxLayout(padding, BoxLayout.Y_AXIS));
     // Labels holding a single space still have a text line's height, so three of them make a
     // fixed vertical gap.
     padding.add( new BrilevelJLabel(" ") );
     padding.add( new BrilevelJLabel(" ") );
     padding.add( new BrilevelJLabel(" ") );
     this.add(padding);

     BrilevelJPanel middlePadding = new BrilevelJPanel();
     middlePadding.setLayout(new BoxLayout(middlePadding, BoxLayout.X_AXIS));
     middlePadding.add(new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/title.gif") , SwingConstants.LEFT));
     this.add(middlePadding);

     // Must run before the loop so the build and version slots hold text when the rows are
     // created.
     introduction_init();
     // One text area per introduction entry; with 20 entries that makes 20 rows, each capped at
     // 550x18.
     BrilevelJTextArea intro_areas[] = new BrilevelJTextArea[introduction.length];
     for(int i=0; i<introduction.length; i++)
     {
        intro_areas[i] = new BrilevelJTextArea();
        intro_areas[i].setMaximumSize(new Dimension(550, 18));
        intro_areas[i].setFont( new Font("SansSerif", Font.BOLD, 12) );
        // The long run of leading spaces pushes each line to the right inside its 550-wide area;
        // empty entries become blank spacer rows.
        intro_areas[i].setText( "                                                                                             " + introduction[i]);
        this.add(intro_areas[i]);
     }

   }
    
    private String introduction_dep[] = new String[] { 
        "The Lifetime Key Management system provides a ",
        "suite of tools to securely manage and back up ",
        "encryption keys for all Brilevel DataFort appliances. ",
        "This suite includes tools to decrypt data in the ",
        "event that a DataFort appliance becomes unavailable.",
        "","","","","","","","","",
    };

    /**
     * Its length sets how many text rows are drawn, so IDX_VERSION and IDX_BUILD must stay below
     * 20 or introduction_init throws ArrayIndexOutOfBoundsException.
     */
    private String introduction[] = new String[] { 
        "","","","","","","","","","","","","","","","","","","","",
    };

    private void
    introduction_init()
    {   
        // Reads the static build string at the moment the page is built.
        introduction[IDX_BUILD] = com.brilevel.ltkm.LTKMUI.BUILD_QUOTE_STR;
        introduction[IDX_VERSION] = "Version: 2.5";
    }

    /**
     * Slot positions in introduction: with rows counted from zero, version text lands on the 13th
     * row and the build text directly below it.
     */
    private int IDX_VERSION = 12;
    private int IDX_BUILD = 13;


  /** 
   * ----------------------------------------------------------------------
   *
   * Load tools panel.
   */ 
  private void
  buildAndAttachUI_ToolsHomePage()
  { 
    // The panel that contains all the others
    BrilevelJPanel theEnclosingPanel = new BrilevelJPanel();
    // Each of the seven rows is added to this vertical panel in order, so the slices reassemble
    // into one composite picture.
    theEnclosingPanel.setLayout(new BoxLayout(theEnclosingPanel, BoxLayout.Y_AXIS));

    // The first panel (title row)
    BrilevelJPanel theTitlePanel = new BrilevelJPanel();
    theTitlePanel.setLayout(new BoxLayout(theTitlePanel, BoxLayout.X_AXIS));
    theTitlePanel.add( new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash_r1.gif"), SwingConstants.LEFT) );
    
    // The second panel (FileDiagnostic row)
    BrilevelJPanel theSecondRowPanel = new BrilevelJPanel();
    theSecondRowPanel.setLayout(new BoxLayout(theSecondRowPanel, BoxLayout.X_AXIS));
    BrilevelJPanel theSecond1 = new BrilevelJPanel();
    theSecond1.setLayout(new BoxLayout(theSecond1, BoxLayout.X_AXIS));
    ImageIcon spacer1 = new ImageIcon("com/brilevel/ui/images/splash_r2_1.gif");
    theSecond1.add( new BrilevelJLabel(spacer1, SwingConstants.LEFT) );
    // Pinning both maximum and preferred size to 402x25 stops BoxLayout from stretching the left
    // slice, so the button in this row sits at the same x offset as those in rows four and six.
    theSecond1.setMaximumSize( new Dimension( 402, 25) );
    theSecond1.setPreferredSize( new Dimension( 402, 25) );
    BrilevelJPanel theSecond2 = new BrilevelJPanel();
    theSecond2.setLayout(new BoxLayout(theSecond2, BoxLayout.X_AXIS));
    ImageIcon launch1 = new ImageIcon("com/brilevel/ui/images/splash_r2_2.gif");
    BrilevelJButton theFDButton = new BrilevelJButton(launch1);
    // An empty border and a maximum size equal to the icon make the button exactly its picture, so
    // it blends into the neighbouring slices.
    theFDButton.setBorder( new EmptyBorder(0,0,0,0) );
    theFDButton.setMaximumSize( new Dimension(launch1.getIconWidth(), launch1.getIconHeight()) );
    theSecond2.add(theFDButton);
    theFDButton.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent e)
				    {
					// Dereferences theUI at click time, so this page needs a non-null owning UI
					// once its buttons can be pressed.
					theUI.launchFileDiagnostic();
				    }
				});

    BrilevelJPanel theSecond3 = new BrilevelJPanel();
    theSecond3.setLayout(new BoxLayout(theSecond3, BoxLayout.X_AXIS));
    theSecond3.add( new BrilevelJLabel(new ImageIcon("com/brilevel/ui/images/splash_r2_3.gif"), SwingConstants.LEFT) );
    theSecondRowPanel.add(theSecond1);
    theSecondRowPanel.add(theSecond2);
    theSecondRowPanel.add(theSecond3);
    

    // The third panel (middle row)
    BrilevelJPanel theThirdRowPanel = new BrilevelJPanel();
    theThirdRowPanel.setLayout(new BoxLayout(theThirdRowPanel, BoxLayout.X_AXIS));
    theThirdRowPanel.add( new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash_r3.gif"), SwingConstants.LEFT) );
    
    
    // The fourth panel (ConfigDBLoader row)
    BrilevelJPanel theFourthRowPanel = new BrilevelJPanel();
    theFourthRowPanel.setLayout(new BoxLayout(theFourthRowPanel, BoxLayout.X_AXIS));
    BrilevelJPanel theFourth1 = new BrilevelJPanel();
    theFourth1.setLayout(new BoxLayout(theFourth1, BoxLayout.X_AXIS));
    ImageIcon spacer2 = new ImageIcon("com/brilevel/ui/images/splash_r4_1.gif");
    theFourth1.add( new BrilevelJLabel(spacer2, SwingConstants.LEFT) );
    // Same 402x25 pinning as the second row keeps this button aligned with the others.
    theFourth1.setMaximumSize( new Dimension( 402, 25) );
    theFourth1.setPreferredSize( new Dimension( 402, 25) );
    BrilevelJPanel theFourth2 = new BrilevelJPanel();
    theFourth2.setLayout(new BoxLayout(theFourth2, BoxLayout.X_AXIS));
    ImageIcon launch2 = new ImageIcon("com/brilevel/ui/images/splash_r4_2.gif");
    BrilevelJButton theCDBButton = new BrilevelJButton(launch2);
    theCDBButton.setBorder( new EmptyBorder(0,0,0,0) );
    theCDBButton.setMaximumSize( new Dimension(launch2.getIconWidth(), launch2.getIconHeight()) );
    theFourth2.add(theCDBButton);

    theCDBButton.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent e)
				    {
					// Opens the configuration database loader through the owning UI.
					theUI.launchConfigDBLoader();
				    }
				});
    BrilevelJPanel theFourth3 = new BrilevelJPanel();
    theFourth3.setLayout(new BoxLayout(theFourth3, BoxLayout.X_AXIS));
    theFourth3.add( new BrilevelJLabel(new ImageIcon("com/brilevel/ui/images/splash_r4_3.gif"), SwingConstants.LEFT) );
    theFourthRowPanel.add(theFourth1);
    theFourthRowPanel.add(theFourth2);
    theFourthRowPanel.add(theFourth3);


    // The fifth panel (middle row)
    BrilevelJPanel theFifthRowPanel = new BrilevelJPanel();
    theFifthRowPanel.setLayout(new BoxLayout(theFifthRowPanel, BoxLayout.X_AXIS));
    theFifthRowPanel.add( new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash_r5.gif"), SwingConstants.LEFT) );
    

    // The sixth panel (RecoveryCardReport row)
    BrilevelJPanel theSixthRowPanel = new BrilevelJPanel();
    theSixthRowPanel.setLayout(new BoxLayout(theSixthRowPanel, BoxLayout.X_AXIS));
    BrilevelJPanel theSixth1 = new BrilevelJPanel();
    theSixth1.setLayout(new BoxLayout(theSixth1, BoxLayout.X_AXIS));
    ImageIcon spacer3 = new ImageIcon("com/brilevel/ui/images/splash_r6_1.gif");
    theSixth1.add( new BrilevelJLabel(spacer3, SwingConstants.LEFT) );
    // Same 402x25 pinning keeps the third button in the same column.
    theSixth1.setMaximumSize( new Dimension( 402, 25) );
    theSixth1.setPreferredSize( new Dimension( 402, 25) );
    BrilevelJPanel theSixth2 = new BrilevelJPanel();
    theSixth2.setLayout(new BoxLayout(theSixth2, BoxLayout.X_AXIS));
    ImageIcon launch3 = new ImageIcon("com/brilevel/ui/images/splash_r6_2.gif");
    BrilevelJButton theRCButton = new BrilevelJButton(launch3);
    theRCButton.setBorder( new EmptyBorder(0,0,0,0) );
    theRCButton.setMaximumSize( new Dimension(launch3.getIconWidth(), launch3.getIconHeight()) );
    theSixth2.add(theRCButton);
    theRCButton.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent e)
				    {
					// Opens the recovery card report wizard through the owning UI.
					theUI.launchRCReportWizard();
				    }
				});
    
    BrilevelJPanel theSixth3 = new BrilevelJPanel();
    theSixth3.setLayout(new BoxLayout(theSixth3, BoxLayout.X_AXIS));
    theSixth3.add( new BrilevelJLabel(new ImageIcon("com/brilevel/ui/images/splash_r6_3.gif"), SwingConstants.LEFT) );
    theSixthRowPanel.add(theSixth1);
    theSixthRowPanel.add(theSixth2);
    theSixthRowPanel.add(theSixth3);
    
    // The seventh panel
    BrilevelJPanel theSeventhRowPanel = new BrilevelJPanel();
    theSeventhRowPanel.setLayout(new BoxLayout(theSeventhRowPanel, BoxLayout.X_AXIS));
    theSeventhRowPanel.add( new BrilevelJLabel( new ImageIcon("com/brilevel/ui/images/splash_r7.gif"), SwingConstants.LEFT) );

    theEnclosingPanel.add(theTitlePanel);
    theEnclosingPanel.add(theSecondRowPanel);
    theEnclosingPanel.add(theThirdRowPanel);
    theEnclosingPanel.add(theFourthRowPanel);
    theEnclosingPanel.add(theFifthRowPanel);
    theEnclosingPanel.add(theSixthRowPanel);
    theEnclosingPanel.add(theSeventhRowPanel);

// Layout all these panels to form the image   
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.add( theEnclosingPanel );

  }

  public static void main(String[] args)
  {
    // Passing null works here because the opening page build does not use the UI.
    LTKMOpeningPage t = new LTKMOpeningPage(null);
    BrilevelJFrame u = new BrilevelJFrame("test");
    u.getContentPane().add(t);
    // Shown before sizing; the later pack resizes the frame to the new preferred size.
    u.setVisible(true);

    t.setMaximumSize(new Dimension(550,400));
    // Overrides the 550x450 preferred size set in the constructor, so pack sizes the frame around
    // a 550x400 panel.
    t.setPreferredSize(new Dimension(550,400));

    u.pack();
  }


}
