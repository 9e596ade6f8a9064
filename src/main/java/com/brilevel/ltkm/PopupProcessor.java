/*
 * Drives the right-click and double-click behaviour of the key manager's main window. One instance
 * listens for mouse events on the tree and tables of an LTKMUI, and it also listens for actions
 * from the menu items it builds. A popup trigger first moves the selection under the pointer. Then
 * doPopupAction picks a menu builder from the source component and from the depth and header of
 * the selected tree path, and shows the items it returns. Each built item registers this object as
 * its listener, so actionPerformed receives the click and maps the item's text to one LTKMUI call.
 * Double clicks on the tools and DataFort tables switch screens and load table models through the
 * UI's parent catalogs.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ui.BrilevelJMenuItem;
import com.brilevel.ui.BrilevelJPopupMenu;

import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Acting as both mouse listener and action listener lets the menus it builds report back to the
 * same object that holds the UI reference.
 */
public class PopupProcessor extends MouseAdapter implements ActionListener{
    public PopupProcessor(LTKMUI mainUI) {
        theUI = mainUI;
        try {
            // Robot creation can fail, for example in a headless environment; the exception is
            // only printed, construction goes on and theRobot stays null.
            theRobot = new Robot();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void mousePressed(MouseEvent e) {
        // on Linux the popup trigger comes on press
        if (e.isPopupTrigger()) {
            mouseReleased(e);
            return;
        }
        // a right press is turned into a synthetic left click
        if (e.getButton() == MouseEvent.BUTTON3) {
            // Robot input is delivered at the current pointer position to whichever component lies
            // under it. It is processed as new events after this handler returns, so the component
            // sees a left press and release there.
            theRobot.mousePress(InputEvent.BUTTON1_MASK);
            theRobot.mouseRelease(InputEvent.BUTTON1_MASK);
            return;
        }
        // A double click on the tools table shows that tool's instructions. It also selects the
        // tools child at the same index as the selected row, so the table rows must be in the same
        // order as those tree children.
        if ( e.getClickCount() == 2 &&
             e.getSource().equals(theUI.toolsTable)) {
            theUI.setAllScreensInvisible();
            theUI.theToolsInstructions.setData(theUI.toolsTable.getSelectedRow());
            theUI.theTree.setSelectionPath(new TreePath ( ( (DefaultMutableTreeNode)
                        theUI.tools.getChildAt(theUI.toolsTable.getSelectedRow())).getPath()));

            theUI.theToolsInstructions.setVisible(true);
            // Calling update with the window's own Graphics repaints at once instead of waiting
            // for a queued repaint.
            theUI.update(theUI.getGraphics());
        }
        else
        if ( e.getClickCount() == 2 &&
             e.getSource().equals(theUI.dfTable)) {
            theUI.setAllScreensInvisible();
            theUI.theDataFortScreen.setVisible(true);
            // getDFID turns the selected row into the DataFort id that keys the tree search and
            // every catalog lookup below.
            String dfid = theUI.theDFModel.getDFID(theUI.dfTable.
                getSelectedRow());
            // the tree node of this DataFort: the table may be sorted
            for (int i = 0; i < theUI.dataforts.getChildCount(); i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) theUI.dataforts.getChildAt(i);
                // Each child of the DataFort header must hold a DataFort as its user object, or
                // this cast throws.
                if (((DataFort) n.getUserObject()).getID().equals(dfid))
                    theUI.theTree.setSelectionPath(new TreePath(n.getPath()));
            }
            // The screen and the tree selection are already switched before this block. A catalog
            // failure therefore leaves the DataFort screen showing, with the panes as they were,
            // behind the error dialog.
            try {
                ConfigDBBackup latest = theUI.parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(dfid);
                // With no backup recorded for this DataFort, the key catalog is queried with an
                // empty CDB id.
                String configdbidToGet = (latest == null) ? "" : latest.getID();
                DataFort df = theUI.parent.getCDBCatalog().getDataFortGivenID(
                    dfid);
                // The first matching test loads its model, shows its own pane and hides the
                // DataFort list and the other three crypt panes; a DataFort for which all four
                // tests are false changes nothing.
                if (df.isNAS()) {
                    theUI.theDFCryptModel.setModelData(theUI.parent.
                        getKeyCatalog().
                        getCryptainerDisplayUnitsGivenCDBID(configdbidToGet,
                    dfid));
                    theUI.dfTablePane.setVisible(false);
	            	theUI.dfcryptTablePane.setVisible(true);
	            	theUI.dfsancryptTablePane.setVisible(false);
                    theUI.dfiscsicryptTablePane.setVisible(false);
                    theUI.dfpoolcryptTablePane.setVisible(false);
                } else if (df.isSAN()) {
                    theUI.theDFSANCryptModel.setModelData(theUI.parent.
                        getKeyCatalog()
                        .getSANCryptainerDisplayUnitsGivenCDBID(
                        configdbidToGet, dfid));
                    theUI.dfTablePane.setVisible(false);
	            	theUI.dfcryptTablePane.setVisible(false);
	            	theUI.dfsancryptTablePane.setVisible(true);
                    theUI.dfiscsicryptTablePane.setVisible(false);
                    theUI.dfpoolcryptTablePane.setVisible(false);
                } else if (df.isISCSI()) {
                    theUI.theDFISCSICryptModel.setModelData(theUI.parent.
                        getKeyCatalog()
                        .getISCSICryptainerDisplayUnitsGivenCDBID(
                        configdbidToGet, dfid));
                    theUI.dfTablePane.setVisible(false);
	            	theUI.dfcryptTablePane.setVisible(false);
	            	theUI.dfsancryptTablePane.setVisible(false);
                    theUI.dfiscsicryptTablePane.setVisible(true);
                    theUI.dfpoolcryptTablePane.setVisible(false);
                } else if (df.isPool()) {
                    theUI.theDFPoolCryptModel.setModelData(theUI.parent.getKeyCatalog()
                        .getPoolCryptainerDisplayUnitsGivenCDBID(
                        configdbidToGet, dfid));
                    theUI.dfTablePane.setVisible(false);
	            	theUI.dfcryptTablePane.setVisible(false);
	            	theUI.dfsancryptTablePane.setVisible(false);
                    theUI.dfiscsicryptTablePane.setVisible(false);
                    theUI.dfpoolcryptTablePane.setVisible(true);
                }
            }
            catch (BrilevelException de) {
                JOptionPane.showMessageDialog(null,
                                              "Error reading cryptainer information.",
                                              LTKMUI.TITLE_STRING,
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
        else
        if ( e.getClickCount() == 1 &&
             e.getSource().equals(theUI.dfTable)) {
             // With a null path getMenuItemsForDataFortClick returns null before building
             // anything, and that null is what the action menu receives here.
             theUI.setMenuItemsForActionMenu ( getMenuItemsForDataFortClick(null));
        }
        else
        if ( e.getClickCount() == 1 &&
             ( e.getSource().equals(theUI.dfcryptTable) ||
               e.getSource().equals(theUI.dfsancryptTable) ||
               e.getSource().equals(theUI.dfiscsicryptTable) ) ) {
             // Single clicks on the NAS, SAN and iSCSI crypt tables fill the action menu with the
             // cryptainer items, which are chosen from the tree selection, not from the clicked
             // row.
             theUI.setMenuItemsForActionMenu ( getMenuItemsForCryptainerClick());
        }
    }

    public void mouseReleased(MouseEvent e) {
        // Popup triggers on every platform end here, including those passed on from mousePressed.
        // The selection must move first, because doPopupAction reads the current selection, not
        // the click point.
        if (e.isPopupTrigger()) {
            selectUnderMouse(e);
            doPopupAction(e);
        }
    }

    // selects the tree path or the table row under the mouse, as a left click would
    void selectUnderMouse(MouseEvent e) {
        if (e.getSource() instanceof JTree) {
            // A click on empty tree space gives a null path and keeps the old selection.
            TreePath path = ((JTree) e.getSource()).getPathForLocation(e.getX(), e.getY());
            if (path != null)
                ((JTree) e.getSource()).setSelectionPath(path);
        }
        else if (e.getSource() instanceof JTable) {
            // rowAtPoint gives -1 below the last row, so such a click keeps the old selection.
            int row = ((JTable) e.getSource()).rowAtPoint(e.getPoint());
            if (row >= 0)
                ((JTable) e.getSource()).setRowSelectionInterval(row, row);
        }
    }

    /**
     * Builds the DataFort menu from the DataFort node at index 2 of path, the third element of a
     * root, header and DataFort path; a null path yields null rather than an empty array. When
     * only the NAS_2_0 test matches and the DataFort is active, the result holds fifteen
     * components in this order: Export Keys, Translate Keys, the 3.0 translation item, Generate
     * Key File, Generate Recovery Key Archive, separator, Launch WebUI, separator, Save DB,
     * Configure, Mark Inactive, Delete Records, Refresh, separator, Properties.
     */
    public JComponent[] getMenuItemsForDataFortClick(TreePath path) {
        ArrayList t = new ArrayList();
        if ( path == null)
            return null;
        BrilevelJMenuItem DFSecCryptFile = new BrilevelJMenuItem(MENU_DF_SECURE_CK_FILE);
        DFSecCryptFile.addActionListener(this);
        t.add(DFSecCryptFile);

        BrilevelJMenuItem DFKeyTrans = new BrilevelJMenuItem(MENU_DF_TRANS_KEYS);
        DFKeyTrans.addActionListener(this);
        t.add(DFKeyTrans);
        //This is to find out what type the dataFORT is, so when you click the right
        //mouse button on the DataFORT node, it displays the option to do the key translations
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                  path.getPathComponent(2);
        if (node == null){
               return null;
        }
        // The type selects the version-specific translation item: the 1.6 and 1.8 types get the
        // 2.0 item, NAS_2_0 the 3.0 item, NAS_3_0_DCC the DCCN item, and a type matching none of
        // these tests gets none.
        int dftype = ((DataFort) ( (DefaultMutableTreeNode)
                  path.getPathComponent(2)).getUserObject()).getType();
      	if ( (dftype == DataFort.NAS_1_6) ||
	    		(dftype == DataFort.SAN_1_6) ||
	    		(dftype == DataFort.SAN_1_8) ) {// translation to a 2.0 DataFort
	    	  BrilevelJMenuItem dF16Key20Trans = new BrilevelJMenuItem(MENU_DF_16_TRANS_20_KEYS);
		      t.add(dF16Key20Trans);
		      dF16Key20Trans.addActionListener(this);
	    }

	    if ( dftype == DataFort.NAS_2_0 ) {// translation to a 3.0 DataFort
	    	BrilevelJMenuItem dF20Key30Trans = new BrilevelJMenuItem(MENU_DF_20_TRANS_30_KEYS);
	    	t.add(dF20Key30Trans);
	    	dF20Key30Trans.addActionListener(this);
	    }

	    if ( dftype == DataFort.NAS_3_0_DCC ) {// translation to a 3.0 DCCN DataFort
	    	BrilevelJMenuItem dF30DCCKeyDCCNTrans = new BrilevelJMenuItem(MENU_DF_30DCC_TRANS_30DCCN_KEYS);
	    	t.add(dF30DCCKeyDCCNTrans);
	    	dF30DCCKeyDCCNTrans.addActionListener(this);
	    }
        BrilevelJMenuItem DFCryptFile = new BrilevelJMenuItem(MENU_DF_CRYPT_FILE);
        DFCryptFile.addActionListener(this);
        t.add(DFCryptFile);

        BrilevelJMenuItem DFKA = new BrilevelJMenuItem(MENU_KA_GEN_DATAFORT); //Generate key archive
        t.add(DFKA);
        DFKA.addActionListener(this);
        // Separators are JComponents rather than menu items, which is why every builder returns
        // JComponent arrays.
        t.add(new JPopupMenu.Separator());

        BrilevelJMenuItem DFWeb = new BrilevelJMenuItem(MENU_LAUNCH_DF_WEBUI); //Launch web interface
        t.add(DFWeb);
        DFWeb.addActionListener(this);
        t.add(new JPopupMenu.Separator());

        BrilevelJMenuItem DFGet = new BrilevelJMenuItem(MENU_GET_DB);
        t.add(DFGet);
        DFGet.addActionListener(this);

        BrilevelJMenuItem DFConf = new BrilevelJMenuItem(MENU_CONF_CONFIGDB);
        t.add(DFConf);
        DFConf.addActionListener(this);

        if ( path != null ) {
          // The status entry toggles: an active DataFort offers Mark Inactive, and any other
          // status offers Mark Active.
          if (  ((DataFort) ( (DefaultMutableTreeNode)
                  path.getPathComponent(2)).getUserObject()).getStatus() ==
                 DataFort.DATAFORT_ACTIVE) {
         	    BrilevelJMenuItem DFStatus = new BrilevelJMenuItem(MENU_DF_SET_INACTIVE);
         	    t.add(DFStatus);
         	    DFStatus.addActionListener(this);
          } else {
        	  BrilevelJMenuItem DFStatus = new BrilevelJMenuItem(MENU_DF_SET_ACTIVE);
        	  t.add(DFStatus);
        	  DFStatus.addActionListener(this);
          }
        }

        BrilevelJMenuItem DFDel = new BrilevelJMenuItem(MENU_DELETE_DF);
        t.add(DFDel);
        DFDel.addActionListener(this);

        BrilevelJMenuItem DFRefresh = new BrilevelJMenuItem(MENU_REFRESH_SINGLE_DF);
        t.add(DFRefresh);
        DFRefresh.addActionListener(this);
        t.add(new JPopupMenu.Separator());



        BrilevelJMenuItem DFProp = new BrilevelJMenuItem(MENU_DF_PROPERTIES);
        t.add(DFProp);
        DFProp.addActionListener(this);

        // toArray fills and returns the presized array, so the cast only restores the element type
        // lost by the raw ArrayList.
        JComponent[] theHack = new JComponent[t.size()];
        return (JComponent[]) t.toArray(theHack);
    }

    /**
     * Each header menu holds a single refresh item, and the three header builders differ only in
     * its text, which actionPerformed maps to the matching refresh call.
     */
    public JComponent[] getMenuItemsForDFHeaderClick() {
    	ArrayList t = new ArrayList();
    	BrilevelJMenuItem Gen = new BrilevelJMenuItem(MENU_REFRESH_DFS);
    	Gen.addActionListener(this);
    	t.add(Gen);

    	JComponent[] theHack = new JComponent[t.size()];
    	return (JComponent[]) t.toArray(theHack);
    }

    public JComponent[] getMenuItemsForKAHeaderClick() {
    	ArrayList t = new ArrayList();
    	BrilevelJMenuItem Gen = new BrilevelJMenuItem(MENU_REFRESH_KAS);
    	Gen.addActionListener(this);
    	t.add(Gen);

    	JComponent[] theHack = new JComponent[t.size()];
    	return (JComponent[]) t.toArray(theHack);
    }
    public JComponent[] getMenuItemsForRCHeaderClick() {
    	ArrayList t = new ArrayList();
    	BrilevelJMenuItem Gen = new BrilevelJMenuItem(MENU_REFRESH_RCS);
    	Gen.addActionListener(this);
    	t.add(Gen);

    	JComponent[] theHack = new JComponent[t.size()];
    	return (JComponent[]) t.toArray(theHack);
    }
    /**
     * Reads the DataFort type from the tree selection, not from the table. The tree must therefore
     * hold a selection at least three levels deep, with the DataFort node at index 2, or the
     * lookup throws. The DataFort double-click handler sets such a selection when it finds the
     * DataFort's node.
     */
    public JComponent[] getMenuItemsForCryptainerClick() {
        ArrayList t = new ArrayList();
        BrilevelJMenuItem SecGen = new BrilevelJMenuItem(MENU_CRYPT_SECURE_CK_FILE);
        SecGen.addActionListener(this);
        t.add(SecGen);

        BrilevelJMenuItem Trans = new BrilevelJMenuItem(MENU_CRYPT_TRANS);
        Trans.addActionListener(this);
        t.add(Trans);
        //This code displays the Translate option for a cryptainer and moves the
        //Generate key file down to the next line
        //Get the selection path so it looks at the Datafort node to figure out what
        //the datafort is and if it needs to display the Translate option. See the method
        //getMenuItemsForDataFortClick []
        TreePath path = theUI.theTree.getSelectionPath();
        int dftype = ((DataFort) ( (DefaultMutableTreeNode)
                  path.getPathComponent(2)).getUserObject()).getType();

        if (     (dftype == DataFort.NAS_1_6) ||
        		 (dftype == DataFort.SAN_1_6) ||
        		 (dftype == DataFort.SAN_1_8) ){
   	    	 BrilevelJMenuItem trans16_20 = new BrilevelJMenuItem(MENU_CRYPT_16_TRANS_20);
   	    	 trans16_20.addActionListener(this);
   	    	 t.add(trans16_20);
        }

        if ( dftype == DataFort.NAS_2_0  ) {
   	    	 BrilevelJMenuItem trans20_30 = new BrilevelJMenuItem(MENU_CRYPT_20_TRANS_30);
   	    	 trans20_30.addActionListener(this);
   	    	 t.add(trans20_30);
        }

        if ( dftype == DataFort.NAS_3_0_DCC  ) {
   	    	 BrilevelJMenuItem trans30DCC_30DCCN = new BrilevelJMenuItem(MENU_CRYPT_30DCC_TRANS_30DCCN);
   	    	 trans30DCC_30DCCN.addActionListener(this);
   	    	 t.add(trans30DCC_30DCCN);
        }

        // The single-key file item is added after any translation item, so the translation option
        // sits just below Translate Key.
        BrilevelJMenuItem Gen = new BrilevelJMenuItem(MENU_CRYPT_FILE);
        Gen.addActionListener(this);
        t.add(Gen);

        // The separator sets the delete item apart from the key operations above it.
        t.add(new JPopupMenu.Separator());
        BrilevelJMenuItem Del = new BrilevelJMenuItem(MENU_DELETE_CRYPTAINER);
        Del.addActionListener(this);
        t.add(Del);

        JComponent[] theHack = new JComponent[t.size()];
        return (JComponent[]) t.toArray(theHack);
    }

    /**
     * Chooses a menu from the component that fired the event. For the tree, the path depth and the
     * header node at index 1 decide. Depth 3 under the DataFort header gives the DataFort menu,
     * and depth 3 under the key archive header gives nothing. Depth 2 gives that header's refresh
     * menu, and any other combination shows no popup.
     */
    void doPopupAction(MouseEvent e) {
        if (e.getSource().equals(theUI.theTree)) {
            TreePath path = ( (JTree) e.getSource()).getSelectionPath();
            if (path == null)
                return;
            if ( path.getPathCount() == 3 &&
                 ((String)((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).equals(LTKMUI.DF_HEADER_STRING)) {
                BrilevelJPopupMenu t = new BrilevelJPopupMenu();
                JComponent[] items = getMenuItemsForDataFortClick(path);
                for (int i = 0; i < items.length; i++) {
                    t.add(items[i]);
                }
                t.show( (JTree) e.getSource(), e.getX(), e.getY());


            } // end if for DF header click
            else
            if ( path.getPathCount() == 3 &&
                 ((String)((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).equals(LTKMUI.KA_HEADER_STRING)) {
                // no popup for key archive entries
            }
            else if ( path.getPathCount() == 2 &&
            				((String)((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).equals(LTKMUI.DF_HEADER_STRING)) {
            	BrilevelJPopupMenu t = new BrilevelJPopupMenu();
            	JComponent[] items = getMenuItemsForDFHeaderClick();
            	for (int i = 0; i < items.length; i++) {
            		t.add(items[i]);
            	}
            	t.show( (JTree) e.getSource(), e.getX(), e.getY());
            }
            else
            if ( path.getPathCount() == 2 &&
                   ((String)((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).equals(LTKMUI.KA_HEADER_STRING)) {
       	            BrilevelJPopupMenu t = new BrilevelJPopupMenu();
                    JComponent[] items = getMenuItemsForKAHeaderClick();
    	            for (int i = 0; i < items.length; i++) {
    	            	t.add(items[i]);
    	            }
                    t.show( (JTree) e.getSource(), e.getX(), e.getY());
           	    }
            else
           	if ( path.getPathCount() == 2 &&
                     ((String)((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).equals(LTKMUI.RC_HEADER_STRING)) {
                BrilevelJPopupMenu t = new BrilevelJPopupMenu();
                JComponent[] items = getMenuItemsForRCHeaderClick();
           	    for (int i = 0; i < items.length; i++) {
           	       t.add(items[i]);
         	    }
                t.show( (JTree) e.getSource(), e.getX(), e.getY());
            }
        } //end if for DF tree click
        else
        if ( e.getSource().equals(theUI.dfsancryptTable) ||
             e.getSource().equals(theUI.dfcryptTable) ||
             e.getSource().equals(theUI.dfiscsicryptTable) ||
             e.getSource().equals(theUI.dfpoolcryptTable) ) {
            // The cryptainer menu appears only when the UI reports exactly one selected
            // cryptainer; otherwise a right click on these tables shows nothing.
            if ( theUI.isSingleCryptainerSelected() ) {
                BrilevelJPopupMenu t = new BrilevelJPopupMenu();
                JComponent[] items = getMenuItemsForCryptainerClick();
                for (int i = 0; i < items.length; i++) {
                    t.add(items[i]);
                }
                t.show( (JTable) e.getSource(), e.getX(), e.getY());
            }
        }
        else
        if ( e.getSource().equals(theUI.dfTable)) {
                BrilevelJPopupMenu t = new BrilevelJPopupMenu();
                // With a null path the builder returns null, so this branch returns before any
                // popup is shown.
                JComponent[] items = getMenuItemsForDataFortClick(null);
                if (items == null)
                    return;
                for (int i = 0; i < items.length; i++) {
                    t.add(items[i]);
                }
                t.show( (JTable) e.getSource(), e.getX(), e.getY());
        }

    }

    public void actionPerformed(ActionEvent e) {
        // Dispatches on the menu item's visible text, compared with equals. Each label must match
        // its constant exactly and stay unique among the items built here, and text matching no
        // branch does nothing.
        String command = ( (JMenuItem) e.getSource()).getText();
        if ( command.equals(MENU_CONF_CONFIGDB)) {
            theUI.launchConfigDBConfigure();
        }
        else
        if ( command.equals(MENU_KA_GEN_DATAFORT)) {
            theUI.launchMasterKeyArchiveWizard();
        }
        else
        if ( command.equals(MENU_DF_CRYPT_FILE)) {
            theUI.launchCryptainerKeyFileWizardForAllKeysInDF();
        }
        else
        if ( command.equals(MENU_DF_SECURE_CK_FILE)) {
            theUI.launchSecureCryptainerKeyFileWizardForAllKeysInDF();
        }
        else
        if ( command.equals(MENU_DF_TRANS_KEYS)) { // Datafort key translation
            theUI.launchKeyTranslateWizardForAllKeysInDF();
        }
        else
        if ( command.equals(MENU_CRYPT_FILE)) {
            theUI.launchCryptainerKeyFileWizardForSingleKey();
        }
        else
        if ( command.equals(MENU_CRYPT_SECURE_CK_FILE)) {
            theUI.launchSecureCryptainerKeyFileWizardForSingleKey();
        }
        else
        if ( command.equals(MENU_CRYPT_TRANS)) { // Cryptainer key translation
            theUI.launchKeyTranslateWizardForSingleKey();
        }
        else
        if ( command.equals(MENU_REFRESH_DFS)) {
        	theUI.refreshTree();
        }
        else
        if ( command.equals(MENU_REFRESH_KAS)) {
        	theUI.refreshTreeKeyArchives();
        }
        else
        if ( command.equals(MENU_REFRESH_RCS)) {
        	theUI.refreshTreeRecoveryCards();
        }
        else
        if (command.equals(MENU_LAUNCH_DF_WEBUI)) {
          	  theUI.launchWebUI();
        }
        else
        if( command.equals(MENU_DELETE_CRYPTAINER)) {
        	theUI.deleteSelectedCryptainer();
        }
        else
        if( command.equals(MENU_DELETE_DF)) {
        	theUI.deleteSelectedDataFort();
        }
        else
        if( command.equals(MENU_GET_DB)) {
        	theUI.saveDFConfigDB();
        }
        else
        if( command.equals(MENU_DF_PROPERTIES)) {
        	theUI.showDFProperties();
        }
        else
        if( command.equals(MENU_DF_SET_INACTIVE)) {
        	theUI.setSelectedDataFortInactive();
        }
        else
        if( command.equals(MENU_DF_SET_ACTIVE)) {
        	theUI.setSelectedDataFortActive();
        }
        else
        if( command.equals(MENU_REFRESH_SINGLE_DF)) {
        	theUI.refreshSelectedDataFort();
        }
        else
        if ( command.equals(MENU_DF_16_TRANS_20_KEYS) ||
             command.equals(MENU_DF_20_TRANS_30_KEYS) ||
             command.equals(MENU_DF_30DCC_TRANS_30DCCN_KEYS) ) {
        	theUI.launch_Upgrade_KeyTranslate_WizardForAllKeysInDF();
        }
        else
        if ( command.equals(MENU_CRYPT_16_TRANS_20) ||
             command.equals(MENU_CRYPT_20_TRANS_30) ||
             command.equals(MENU_CRYPT_30DCC_TRANS_30DCCN) ) {
        	theUI.launch_Upgrade_KeyTranslate_WizardForSingleKey();
        }
    }
    /**
     * Set by the constructor and read by every handler to reach tables, models, screens and
     * wizards.
     */
    LTKMUI theUI;

    private String MENU_CONF_CONFIGDB = new String("Configure DataFort Update Settings...");
    private String MENU_DF_SECURE_CK_FILE = new String("Export Keys...");
    private String MENU_DF_TRANS_KEYS = new String("Translate Keys...");
    //The Datafort upgrade menu items
    private String MENU_DF_16_TRANS_20_KEYS = new String("Translate Keys to a 2.0 DataFort");
    private String MENU_DF_20_TRANS_30_KEYS = new String("Translate Keys to a 3.0 DataFort");
    private String MENU_DF_30DCC_TRANS_30DCCN_KEYS = new String("Translate Keys to a 3.0 DCCN DataFort");
    //End Datafort upgrade menu items
    private String MENU_DF_CRYPT_FILE = new String("Generate Key File...   ");
    private String MENU_KA_GEN_DATAFORT = new String("Generate Recovery Key Archive...");
    private String MENU_LAUNCH_DF_WEBUI = new String("Launch WebUI...");
    private String MENU_GET_DB = new String("Save DB...");
    private String MENU_DF_SET_ACTIVE = new String("Mark Active");
    private String MENU_DF_SET_INACTIVE = new String("Mark Inactive");
    private String MENU_DELETE_DF = new String("Delete Records...");
    private String MENU_REFRESH_SINGLE_DF = new String("Refresh");
    private String MENU_DF_PROPERTIES = new String("Properties...");
    private String MENU_CRYPT_SECURE_CK_FILE = new String("Export Key...");
    private String MENU_CRYPT_TRANS = new String("Translate Key...");
    private String MENU_CRYPT_16_TRANS_20 = new String("Translate Key to a 2.0 DataFort");
    private String MENU_CRYPT_20_TRANS_30 = new String("Translate Key to a 3.0 DataFort");
    private String MENU_CRYPT_30DCC_TRANS_30DCCN = new String("Translate Key to a 3.0 DCCN DataFort");
    private String MENU_CRYPT_FILE = new String("Generate Key File...");
    private String MENU_DELETE_CRYPTAINER = new String("Delete from LKM...");
    private String MENU_REFRESH_DFS = new String("Refresh List");
    private String MENU_REFRESH_CDBS = new String("Refresh DB List");
    private String MENU_REFRESH_KAS = new String("Refresh Archives List");
    private String MENU_REFRESH_RCS = new String("Refresh Cards List");

    private Robot theRobot; // turns right presses into left clicks

    private boolean roboToggle = false;
}
