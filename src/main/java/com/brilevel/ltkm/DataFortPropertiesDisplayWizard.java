/*
 * Builds a non-resizable window that reports on one DataFort and its config DB backup across four
 * tabs: General, Recovery Cards, Recovery Key Archives and Cluster. The constructor builds the
 * widgets once. setData stores the DataFort and ConfigDBBackup and then calls
 * generateAndSetReport, which fills the four text areas from the key catalog and CDB catalog
 * reached through theUI.parent. Closing the window or pressing Close clears every report and hides
 * the frame, so the same frame can be filled again later. generateAndSetReport reads theDataFort
 * and theCDB, so setData has to have stored them first.
 */
package com.brilevel.ltkm;

import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.Secret;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelWizardWindowPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class DataFortPropertiesDisplayWizard
    extends BrilevelJFrame {

    //**************************************************
    //* Constants 
    //**************************************************

    public static final int DCR_WIZARD_WIDTH  = 370;

    /**
     * The tab areas and their scroll panes are this height minus 68, which is 215 - 68 = 147
     * pixels.
     */
    public static final int DCR_WIZARD_HEIGTH = 215;

    public static final int DCR_COMBO_HEIGTH  = 20;

    //**************************************************
    //* Data Members
    //**************************************************

    private LTKMUI theUI;

    /**
     * Null until setData runs; every line of the report is read from it or from theCDB.
     */
    private DataFort theDataFort;

    /**
     * Text area on the General tab, the one tab whose text wraps.
     */
    private BrilevelJTextArea reportField;

    /**
     * Text area on the Recovery Key Archives tab.
     */
    private BrilevelJTextArea mkreportField;

    /**
     * Text area on the Cluster tab.
     */
    private BrilevelJTextArea clusterreportField;

    /**
     * Text area on the Recovery Cards tab.
     */
    private BrilevelJTextArea rcreportField;

    /**
     * Tab indices follow the order in which the tabs are added, so index 0 is General.
     */
    private JTabbedPane tabs;

    /**
     * Supplies the last-update time and the ID used for the key-count, cryptainer-count and
     * master-key lookups.
     */
    private ConfigDBBackup theCDB;

    //**************************************************
    //* Constructor
    //**************************************************

    public DataFortPropertiesDisplayWizard(LTKMUI theUIIn) {

        super(LTKMUI.TITLE_STRING);

        this.theUI = theUIIn;

        // Clears the reports before hiding, so a stale report is never seen when the frame is
        // shown again.
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    resetText();
                    setVisible(false);
                }
            } );

        buildAndAttachUI();

        // Sizes the frame from the fixed preferred sizes set in buildAndAttachUI;
        // setResizable(false) then keeps that size.
        pack();

        setResizable(false);
    }

    //**************************************************
    //* Functional Methods

    // Clears all report fields and returns to the first tab
    public void resetText() {

        // The four text areas and tabs are created in buildAndAttachUI, so this works only once
        // construction has finished.
        reportField.setText("");

        rcreportField.setText("");

        mkreportField.setText("");

        clusterreportField.setText("");

        tabs.setSelectedIndex(0);
    }

    protected void setData(DataFort dataFort, ConfigDBBackup cdb) {

        // Both values are kept so that generateAndSetReport, which takes no arguments, can rebuild
        // the report from them.
        this.theDataFort = dataFort;

        this.theCDB = cdb;

        generateAndSetReport();

        // Paints the frame at once with its current graphics instead of waiting for a queued
        // repaint.
        this.update(this.getGraphics());

    }

    //**************************************************
    //* Contruction Methods
    //**************************************************

    public void buildAndAttachUI() {

        BrilevelWizardWindowPanel outerpanel = new BrilevelWizardWindowPanel();

        // Stacks the tabbed pane above the button strip vertically.
        outerpanel.setLayout(new BoxLayout(outerpanel, BoxLayout.Y_AXIS));

        BrilevelJPanel genraisedArea = new BrilevelJPanel();

        BrilevelJPanel rcraisedArea = new BrilevelJPanel();

        BrilevelJPanel mkraisedArea = new BrilevelJPanel();

        BrilevelJPanel clusterraisedArea = new BrilevelJPanel();

        BrilevelJPanel buttonsBelow = new BrilevelJPanel();

        tabs = new JTabbedPane();

        // Each tab area is fixed at 370 x 147 pixels with a raised bevel; the three tab areas
        // after this one repeat the same settings.
        genraisedArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                     DCR_WIZARD_HEIGTH - 68));

        genraisedArea.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                   DCR_WIZARD_HEIGTH - 68));

        genraisedArea.setBorder(BorderFactory.createRaisedBevelBorder());

        genraisedArea.setBackground(BrilevelDefines.DCR_BACKGROUND);

        rcraisedArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        rcraisedArea.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                  DCR_WIZARD_HEIGTH - 68));

        rcraisedArea.setBorder(BorderFactory.createRaisedBevelBorder());

        rcraisedArea.setBackground(BrilevelDefines.DCR_BACKGROUND);

        mkraisedArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        mkraisedArea.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                  DCR_WIZARD_HEIGTH - 68));

        mkraisedArea.setBorder(BorderFactory.createRaisedBevelBorder());

        mkraisedArea.setBackground(BrilevelDefines.DCR_BACKGROUND);

        clusterraisedArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        clusterraisedArea.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                  DCR_WIZARD_HEIGTH - 68));

        clusterraisedArea.setBorder(BorderFactory.createRaisedBevelBorder());

        clusterraisedArea.setBackground(BrilevelDefines.DCR_BACKGROUND);

        // The button strip is 370 x 38 pixels, that is 30 + 8.
        buttonsBelow.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 30 + 8));

        buttonsBelow.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 30 + 8));

        buttonsBelow.setBackground(BrilevelDefines.DCR_BACKGROUND);

        // The order of these adds sets the tab indices that resetText relies on.
        tabs.add("General", genraisedArea);

        tabs.add("Recovery Cards", rcraisedArea);

        tabs.add("Recovery Key Archives", mkraisedArea);

        tabs.add("Cluster", clusterraisedArea);

        outerpanel.add(tabs);

        outerpanel.add(buttonsBelow);

        //****************************** REPORT FIELDS *************************************/
        reportField = new BrilevelJTextArea();

        reportField.setBackground(BrilevelDefines.DCR_BACKGROUND);

        // Each text area sits in a scroll pane the same size as its tab area, so a long report
        // scrolls instead of growing the window.
        JScrollPane pane = new JScrollPane (reportField);

        pane.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                       DCR_WIZARD_HEIGTH - 68));

        pane.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        genraisedArea.add(pane);

        rcreportField = new BrilevelJTextArea();

        rcreportField.setBackground(BrilevelDefines.DCR_BACKGROUND);

        JScrollPane pane1 = new JScrollPane (rcreportField);

        pane1.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                       DCR_WIZARD_HEIGTH - 68));

        pane1.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        rcraisedArea.add(pane1);

        mkreportField = new BrilevelJTextArea();

        mkreportField.setBackground(BrilevelDefines.DCR_BACKGROUND);

        JScrollPane pane2 = new JScrollPane (mkreportField);

        pane2.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                       DCR_WIZARD_HEIGTH - 68));

        pane2.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        mkraisedArea.add(pane2);

        clusterreportField = new BrilevelJTextArea();

        clusterreportField.setBackground(BrilevelDefines.DCR_BACKGROUND);

        JScrollPane pane3 = new JScrollPane (clusterreportField);

        pane3.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,
                                                       DCR_WIZARD_HEIGTH - 68));

        pane3.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,
                                                    DCR_WIZARD_HEIGTH - 68));

        clusterraisedArea.add(pane3);

        //***************************** FIRST BOTTOM PANEL *****************************/

        BrilevelJPanel firstBottomPanel = new BrilevelJPanel();

        // Preferred height is 38 but the maximum is 30, so a BoxLayout parent may give it no more
        // than 30 pixels.
        firstBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 30 + 8));

        firstBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 30));

        firstBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

        firstBottomPanel.setLayout(new BoxLayout(firstBottomPanel, BoxLayout.X_AXIS));

        // Added ahead of the Close button in the horizontal row.
        BrilevelJPanel spacetaker1 = new BrilevelJPanel();

        spacetaker1.setBackground(BrilevelDefines.DCR_BACKGROUND);

        BrilevelJButton closeButton = new BrilevelJButton("Close");

        // Does the same as closing the window: clear the reports, then hide.
        closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    resetText();
                    setVisible(false);
                }
            } );

        BrilevelJPanel spacetaker2 = new BrilevelJPanel();

        spacetaker2.setPreferredSize(new Dimension(10, 10));

        spacetaker2.setMinimumSize(new Dimension(10, 10));

        spacetaker2.setMaximumSize(new Dimension(10, 10));

        firstBottomPanel.add(spacetaker1);

        firstBottomPanel.add(closeButton);

        buttonsBelow.add(firstBottomPanel);

        // The whole tree is attached only here, after every field has been created.
        getContentPane().add(outerpanel);
    }

    public void generateAndSetReport() {

        // Clearing first keeps repeated calls from adding onto the previous report.
        resetText();

        // Sections are filled in the order General, Cluster, Recovery Key Archives, Recovery
        // Cards, so an exception keeps whatever was already appended and leaves the later tabs
        // empty.
        try {

            KeyCatalog kc = theUI.parent.getKeyCatalog();

            reportField.append("\n Label:      " + theDataFort.getName());

            // The backup time is converted to a Date from its millisecond value.
            reportField.append("\n\n Last update:      " + new Date(theCDB.getTime()));

            reportField.append("\n\n Hostname:      " + theDataFort.getHostname());

            reportField.append("\n\n ID:      " + theDataFort.getID());

            reportField.append("\n\n DataFort Type:      " + theDataFort.getProductName()+" ");

            // Appends a NAS or SAN suffix after the product name, for example "(NAS) ".
            if (theDataFort.isNAS()) {

                reportField.append("(NAS) ");

            } else {

                reportField.append("(SAN) ");
            }

            reportField.append("\n\n Description:      " + theDataFort.getDescription());

            // Both counts are looked up by the backup's ID, not by the DataFort's ID.
            reportField.append("\n\n No. of Cryptainer Keys known:      "
                               +kc.getCryptainerKeyCountGivenCDBID(theCDB.getID()));

            reportField.append("\n\n No. of Cryptainers known:      "
                               +kc.getCryptainerCountGivenCDBID(theCDB.getID()));

            reportField.setLineWrap(true);

            clusterreportField.append("\n   Cluster members: \n");

            // The member IDs come from the CDB catalog; an empty array prints N/A instead of a
            // list.
            String [] clusterMemberIDs = theUI.parent.getCDBCatalog().getClusterMemberIDsGivenDFID(theDataFort.getID());

            if (clusterMemberIDs.length == 0) {

                clusterreportField.append("\n       - N/A\n");
            }

            else {

                for (int i = 0; i < clusterMemberIDs.length; i++) {

                    DataFort temp;

                    // Any ID that the catalog cannot resolve is still listed, using its raw ID in
                    // place of a name.
                    if (null == (temp = theUI.parent.getCDBCatalog().getDataFortGivenID(clusterMemberIDs[i]))) {

                        clusterreportField.append("\n       - Unknown DataFort with ID "+clusterMemberIDs[i]);

                    } else {

                        clusterreportField.append("\n       - "+ temp.getName());

                    }

                }
            }

            mkreportField.append("\n   Known Recovery Key Archives for this DataFort: \n");

            // Each archive is listed by name and creation date; an empty array prints None.
            KeyArchive[] kas = kc.getKeyArchivesGivenDFID(theDataFort.getID());

            if (kas.length == 0) {

                mkreportField.append("\n       - None");

            } else {

                for (int i = 0; i < kas.length; i++) {

                    mkreportField.append("\n       - " + kas[i].getName() + " created " + new Date(kas[i].getTime()));
                }
            }

            rcreportField.append("\n  Recovery Cards associated with this DataFort: \n");

            boolean cardsFound = false;

            // trying to match ConfigDB to Cards.
            // First getting matching MK from KeyCatalog, then RCs, then Secrets

            String mkid = kc.getLatestMasterKeyIDGivenConfigDBID(theCDB.getID())[0];

            // mkid is the first entry returned for this backup's ID; an empty or null result
            // throws into the catch below.
            RecoveryCard[] rcs = kc.getRecoveryCardsGivenMKID(mkid);

            // A null or empty card array leaves cardsFound false, which prints "Information not
            // available".
            if ((rcs != null) && (rcs.length != 0)) {

                cardsFound = true;

                for (int j = 0; j < rcs.length; j++) {

                    rcreportField.append("\n        - " + rcs[j].getLabel() + " from "+rcs[j].getComment());
                }
            }

            if (!cardsFound) {

                rcreportField.append("\n       - Information not available\n\n");
            }

            else {

                // The quorum line is written only when at least one card was found for mkid.
                Secret[] secrets = kc.getSecretsGivenMasterKeyID(mkid);

                // Just checking the first one
                rcreportField.append("\n\n      "+
                                     FileDiagnosisTool.getMinimumNumberOfTokens(secrets[0].getQuorum()) +
                                     " are required for quorum.\n\n");
            }

        } catch (Exception e) { e.printStackTrace(); reportField.append("\n\n This report is incomplete: some information could not be read."); }


        // These run even after an exception, so each area is scrolled back to its first line.
        reportField.setCaretPosition(0);

        clusterreportField.setCaretPosition(0);

        rcreportField.setCaretPosition(0);

        mkreportField.setCaretPosition(0);

    }
}
