/*
 * Builds and drives the main window: a navigation tree on the left, a stack of table screens on
 * the right, a menu bar, and a set of wizard dialogs created once and reused. Tree selections
 * arrive in valueChanged, which hides every right-hand screen and shows the one that matches the
 * selected node's depth and header. For a selected appliance it fills a key table from that
 * appliance's latest configuration backup and selects its row in dfTable, the row every later
 * action reads. Catalog edits are followed by refreshTree, which rebuilds the appliance subtree,
 * reloads the tables and restores the previous selection.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.net.MessageQueue;
import com.brilevel.ltkm.tablemodels.ConfigDBTableModel;
import com.brilevel.ltkm.tablemodels.CryptainerTableCellRenderer;
import com.brilevel.ltkm.tablemodels.CryptainerTableModel;
import com.brilevel.ltkm.tablemodels.DataFortTableModel;
import com.brilevel.ltkm.tablemodels.DefaultLTKMTableCellRenderer;
import com.brilevel.ltkm.tablemodels.ISCSICryptainerTableCellRenderer;
import com.brilevel.ltkm.tablemodels.ISCSICryptainerTableModel;
import com.brilevel.ltkm.tablemodels.KeyArchiveTableModel;
import com.brilevel.ltkm.tablemodels.PoolCryptainerTableCellRenderer;
import com.brilevel.ltkm.tablemodels.PoolCryptainerTableModel;
import com.brilevel.ltkm.tablemodels.RecoveryCardTableModel;
import com.brilevel.ltkm.tablemodels.SANCryptainerTableCellRenderer;
import com.brilevel.ltkm.tablemodels.SANCryptainerTableModel;
import com.brilevel.ltkm.tablemodels.ToolsTableModel;
import com.brilevel.ltkm.ui.ConfigService;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.ui.LTKMOpeningPage;
import com.brilevel.ltkm.ui.StatusBar;
import com.brilevel.ltkm.ui.ToolsInstructionsPanel;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJScrollPane;
import com.brilevel.ui.BrilevelJTable;
import com.brilevel.ui.BrilevelLTKMPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Main UI of the Brilevel Lifetime Key Manager. Contains all support Brilevel
 * Wizards, accesses all other UI components of the LTKM and has the
 * ability to interact with the LTKMSystem.
 * 
 */
public class LTKMUI extends BrilevelJFrame implements TreeSelectionListener
{
    /**
     * Set by the constructor to the most recently built window. The static doZeroize reaches the
     * frame, the tree and the parent system through it, so doZeroize must not run before a window
     * has been constructed.
     */
    public static LTKMUI mLTKMUI;

	/**
	 * Main constructor. Total UI is built within this method.
	 * 
	 * @param parenter the LTKMSystem
	 */
	public LTKMUI(LTKMSystem parenter)
	{
		super(TITLE_STRING);
        mLTKMUI = this;
        
        setLocation(100, 100);

		// parent must be assigned before buildAndAttachUI runs, because every screen builder and
		// the status bar read their catalogs through it.
		parent = parenter;
		theContentPane = getContentPane();
		// One popup processor is created before any screen is built, because the tree and several
		// tables register this same object as their mouse listener.
		thePopupProcessor = new PopupProcessor(this);
		try {
            // Replaces the default build label with "Build :" followed by the first line of
            // conf/build.ver, resolved against the working directory. If the file is missing or
            // unreadable, a stack trace is printed and the default is kept. An empty file gives a
            // null first line, which also keeps the default.
            BufferedReader in = new BufferedReader(
    			new FileReader("conf/build.ver"));
            String str = in.readLine();
            in.close();
            if (str != null) {
                BUILD_QUOTE_STR = new String("Build :" + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		try
		{
		    // The screens are built before the wizards. If building the UI throws the project's
		    // exception, buildWizards is skipped as well: the error dialog shows and the wizard
		    // fields stay null.
		    buildAndAttachUI();
		    buildWizards();
		}
		catch (BrilevelException whoops)
		{
			JOptionPane.showMessageDialog(this, 
            "Error in accessing data. Please try restarting the system.", 
					TITLE_STRING, JOptionPane.ERROR_MESSAGE);
		}
		// add exit handler
		addWindowListener(new LTKMUIClosure(this));
		// pack sizes the frame from the preferred sizes set on the panels, 775 by 450 for the
		// enclosing panel, plus the menu bar and the window decorations.
		pack();
	}


    /**
     * Gets the Auditor of the LTKMSystem parent that was provided in the constructor.
     *
     * @return Auditor
     */
    public Auditor getAuditor()
    {
        return parent.getAuditor();
    }

    /**
     * Builds the support Wizards for providing user interaction.
     */
    protected void buildWizards()
    {
        // Each wizard is constructed once with this frame as owner and centred on it. The launch
        // methods below fill in targets, move and show these same objects; they never create new
        // ones.
        theCDBConfigureWiz = new ConfigDBConfigureWizard(this);
        theCDBConfigureWiz.setLocationRelativeTo(this);

        theCDBLoaderWiz = new ConfigDBLoaderWizard(this);
        theCDBLoaderWiz.setLocationRelativeTo(this);

        theCryptKeyGenWiz = new CryptainerKeyFileWizard(this);
        theCryptKeyGenWiz.setLocationRelativeTo(this);

        theMasterKeyArchiveGenWiz = new MasterKeyArchiveWizard(this);
        theMasterKeyArchiveGenWiz.setLocationRelativeTo(this);

        theFileDiag = new FileDiagnosisTool(this);
        theFileDiag.setLocationRelativeTo(this);

        theRCReportWiz = new RecoveryCardReportWizard(this);
        theRCReportWiz.setLocationRelativeTo(this);

        theImportDBWizard = new ImportDBWizard(this);
        theImportDBWizard.setLocationRelativeTo(this);

        theExportDBWizard = new ExportDBWizard(this);
        theExportDBWizard.setLocationRelativeTo(this);

        theDFPropertiesWizard = new DataFortPropertiesDisplayWizard(this);
        theDFPropertiesWizard.setLocationRelativeTo(this);

        theSWRecoveryWizard = new SWRecoveryWizard(this);
        theSWRecoveryWizard.setLocationRelativeTo(this);

        theKeyTranslationWizard = new KeyTranslationWizard(this);
        theKeyTranslationWizard.setLocationRelativeTo(this);

        theSecureCryptKeyGenWiz = new SecureCryptainerKeyExportWizard(this);
        theSecureCryptKeyGenWiz.setLocationRelativeTo(this);    }

    /**
     * Builds the main UI for the LTKM.
     *
     * @throws BrilevelException
     */
    protected void buildAndAttachUI() throws BrilevelException
	{
		// A BorderLayout puts the tree on the west, the stack of right-hand screens in the centre
		// and a status bar on the south. The preferred width of 775 is LEFT_WIDTH 225 plus
		// RIGHT_WIDTH 550.
		theEnclosingPanel = new BrilevelLTKMPanel();
		theEnclosingPanel.setLayout(new BorderLayout());
		theEnclosingPanel.setPreferredSize(new Dimension(UI_TOTAL_WIDTH, UI_TOTAL_HEIGTH));

		// The left screen is built first, so theTree and the header nodes exist before any
		// right-hand screen or menu action can refer to them.
		buildLeftScreen();
		buildRightScreen();
		buildAndAttachMenu();

		theEnclosingPanel.add(theLeft, BorderLayout.WEST);
		theEnclosingPanel.add(theRight, BorderLayout.CENTER);
		// The status bar is handed the parent's database manager directly, and no field keeps a
		// reference to it.
		theEnclosingPanel.add(new StatusBar(parent.getDBManager()), BorderLayout.SOUTH);

		theContentPane.add(theEnclosingPanel);
	}

    protected void buildAndAttachMenu()
    {
	    // Builds four menus, File, Edit, Recovery and Help, each with a keyboard mnemonic. Every
	    // item is an anonymous listener that calls back into this frame on the event thread.
	    theMenuBar = new JMenuBar();
	    theMenuBar.setBackground(BrilevelDefines.DCR_BACKGROUND);

	    JMenu dbMenu = new JMenu("File");
		dbMenu.setBackground(BrilevelDefines.DCR_BACKGROUND);
        dbMenu.setMnemonic(KeyEvent.VK_F);
		theMenuBar.add(dbMenu);

		JMenuItem importSub = new JMenuItem("Import...");
        importSub.addActionListener(new ActionListener()
        	{
        		public void actionPerformed(ActionEvent e)
        		{
        			launchImportDBWizard();
        		}
        	});
     	dbMenu.add(importSub);

		JMenuItem exportSub = new JMenuItem("Export...");
        exportSub.addActionListener(new ActionListener()
        	{
        		public void actionPerformed(ActionEvent e)
        		{
	        		launchExportDBWizard();
    	    	}
        	});
     	dbMenu.add(exportSub);

        JMenuItem resetSub = new JMenuItem("Zeroize...");
        resetSub.addActionListener(new ActionListener()
        	{
        		public void actionPerformed(ActionEvent e)
        		{
                    // The input dialog starts filled with NO. Only the exact, case-sensitive text
                    // YES goes on. Cancel (which gives null), an empty answer or lower-case yes
                    // all return without touching the database.
                    String result = "";
                    result =
                        JOptionPane.showInputDialog(
                            null,
                            "Destroy all information in the LKM Database? (Type YES to confirm.)",
                            "NO");

                    if (result == null || result.compareTo("YES") != 0)
                    {
                        return;
                    }
            
                    try
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The tree selection is cleared before the reset. Afterwards row 0, the
                        // root, is selected again, and valueChanged maps the root to the splash
                        // screen.
                        theTree.clearSelection();
                        parent.getImportManager().resetDB();
                        // A restart command is queued on the shared message service only after
                        // resetDB returns normally. If resetDB throws, no restart is sent and the
                        // error dialog shows instead.
                        MessageQueue.SERVICE.sendMessage(
                            new MessageQueue.Message(MessageQueue.Message.CMD_RESTART),
                            10);
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    } catch (Exception f)
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(null, "Error reseting database. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
                        f.printStackTrace();
                    }
    
                    // This runs whether or not the reset failed. Selecting the root shows the
                    // splash screen, and refreshTree reloads the tree and the tables from whatever
                    // the catalogs now hold.
                    theTree.setSelectionRow(0);
                    refreshTree();
                }
        	});
     	dbMenu.add(resetSub);

        dbMenu.add(new JSeparator());

		JMenuItem closeSub = new JMenuItem("Exit");
        closeSub.addActionListener(new ActionListener()
        	{
        		public void actionPerformed(ActionEvent e)
        		{
        		    // The window is hidden first, then the launcher's exit routine is called.
        		    setVisible(false);
                    LTKMLauncher.exit();
            
        		}
        	});
     	dbMenu.add(closeSub);

		JMenu mServer = new JMenu("Edit");
		mServer.setBackground(BrilevelDefines.DCR_BACKGROUND);
        mServer.setMnemonic(KeyEvent.VK_E);
	    theMenuBar.add(mServer);

        JMenuItem miConfigServerPort = new JMenuItem("Port...");
        mServer.add(miConfigServerPort);
		miConfigServerPort.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Opens the port settings dialog, owned by this frame, with the parent's
					// configuration catalog.
					ConfigService.show(LTKMUI.this, parent.getConfigCatalog());
				}
			});

		JMenu toolsMenu = new JMenu("Recovery");
		toolsMenu.setBackground(BrilevelDefines.DCR_BACKGROUND);
		toolsMenu.setMnemonic(KeyEvent.VK_R);
	    theMenuBar.add(toolsMenu);

        JMenuItem fileDiag = new JMenuItem("Recover Data...");
        fileDiag.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    				launchFileDiagnostic();
    			}
    		});
     	toolsMenu.add(fileDiag);

        JMenuItem cards = new JMenuItem("Recovery Cards...");
        cards.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    			    // Selects the Recovery Cards header instead of showing the screen directly.
    			    // valueChanged then does the switch, so the tree highlight always matches the
    			    // visible screen.
    			    theTree.setSelectionPath(new TreePath(rcards.getPath()));
    			}
    		});
     	toolsMenu.add(cards);

        JMenuItem rcIdent = new JMenuItem("Identify Card...");
        rcIdent.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    				launchRCReportWizard();
    			}
    		});
     	toolsMenu.add(rcIdent);

     	toolsMenu.add(new JSeparator());

     	JMenuItem karchive = new JMenuItem("Recovery Key Archives...");
     	karchive.addActionListener(new ActionListener()
     		{
     			public void actionPerformed(ActionEvent e)
     			{
     			    // Works like the Recovery Cards item, through the key archive header node.
     			    theTree.setSelectionPath(new TreePath(karchives.getPath()));
     			}
     		});
     	toolsMenu.add(karchive);

	    JMenu helpMenu = new JMenu("Help");
		helpMenu.setBackground(BrilevelDefines.DCR_BACKGROUND);
	    theMenuBar.add(helpMenu);
	    // The menu bar is attached after Help is added to it but before Help's items exist. Items
	    // added later still appear, because the bar holds the same menu object.
	    setJMenuBar(theMenuBar);

		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.getAccessibleContext().setAccessibleDescription("Help");
		JMenuItem helpSub = new JMenuItem("Contents...");
		helpSub.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
                        // The guide path is resolved against the working directory and turned into
                        // a file: URI. openWithPlatform therefore uses the desktop OPEN action
                        // rather than BROWSE.
                        openWithPlatform(new File("docs/LKM_Guide.pdf").toURI());
					} catch (Exception f)
					{
                        JOptionPane.showMessageDialog(null, "Error starting browser. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
                        // Only exceptions other than the project's own type go to the auditor,
                        // while the dialog shows for both kinds. The same rule repeats in the
                        // catch blocks below.
                        if (!(f instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error starting browser.", f); }
					}
				}
			});
		helpMenu.add(helpSub);

        JMenuItem about = new JMenuItem("About LKM");
    	about.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    			    theTree.setSelectionPath(new TreePath(top.getPath()));
    			}
    		});
    	helpMenu.add(about);
	}

	protected void buildLeftScreen()
	{
		theLeft = new BrilevelLTKMPanel();
		// A vertical BoxLayout holds the panel's only child, the scrolled tree, at 225 by 450.
		theLeft.setLayout(new BoxLayout(theLeft, BoxLayout.Y_AXIS));
		// top must be assigned before buildTheTree runs, because that method adds the header nodes
		// to this field and not to its argument.
		top = new DefaultMutableTreeNode(TREE_HEADER_STRING);
		buildTheTree(top);

		theTree = new JTree(top);
		// Single-selection mode keeps at most one node selected, so valueChanged has only one path
		// to act on.
		theTree.getSelectionModel().setSelectionMode
			(TreeSelectionModel.SINGLE_TREE_SELECTION);
		theTree.addTreeSelectionListener(this);
	    theTree.addMouseListener(thePopupProcessor);
		// A JTree shows tooltips from its renderer only after it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(theTree);
		theTree.setCellRenderer(new LTKMTreeCellRenderer(this));

		// Lay out the tree.
		JScrollPane theScroll = new JScrollPane(theTree);
		theScroll.setPreferredSize(new Dimension(LEFT_WIDTH,
						 UI_TOTAL_HEIGTH));

		theLeft.add(theScroll);
		theLeft.setPreferredSize(new Dimension(LEFT_WIDTH,
						  UI_TOTAL_HEIGTH));
	}

	/**
	 * Sets up the left tree of the final UI.
	 */
    protected void buildTheTree(DefaultMutableTreeNode t)
    {
		// The children are added in this order: appliances, recovery cards, key archives, tools.
		// That gives indices 0 to 3, which must match DF_TREE_INDEX and the other index fields.
		// refreshTreeDataForts reinserts the rebuilt appliance header at DF_TREE_INDEX.
		dataforts = new DefaultMutableTreeNode(DF_HEADER_STRING);
		rcards = new DefaultMutableTreeNode(RC_HEADER_STRING);
		karchives = new DefaultMutableTreeNode(KA_HEADER_STRING);
		tools = new DefaultMutableTreeNode(TOOLS_HEADER_STRING);
	
		// Only the appliance and tools headers get children here. The recovery-card and
		// key-archive headers stay leaves, and their contents are shown in tables.
		addDataForts(dataforts);
		addTools(tools);
	
		top.add(dataforts);
		top.add(rcards);
		top.add(karchives);
		top.add(tools);
	}
	
	protected void addKeyArchives(DefaultMutableTreeNode df)
	{
		try
		{
			// Adds one leaf per key archive, labelled with its name. A catalog failure ends the
			// loop, keeps the leaves already added, and is logged unless it is of the project's
			// type.
			KeyArchive[] DFVals = parent.getKeyCatalog().getAllKeyArchives();
			for (int i = 0; i < DFVals.length; i++)
			{
				df.add(new DefaultMutableTreeNode(DFVals[i].getName()));
			}
		} catch (Exception e)
		{
			if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "", e); }
		}
	}
	
	protected void addDataForts(DefaultMutableTreeNode df)
	{
		try
		{
			// Each child holds the appliance record itself as its user object, not a string. The
			// renderer, valueChanged and refreshTreeDataForts all cast it back, so nothing else
			// may be placed directly under this header.
			DataFort[] DFVals = parent.getCDBCatalog().getAllDataForts();
			for (int i = 0; i < DFVals.length; i++)
			{
				DefaultMutableTreeNode temp = new DefaultMutableTreeNode(DFVals[i]);
				df.add(temp);
	
                // Under the two dual-mode NAS types, two string leaves are added, labelled with
                // the NAS and iSCSI component names. valueChanged compares a depth-4 selection
                // against these exact strings.
                if (DFVals[i].getType() == DataFort.NAS_3_0_DCC
                    || DFVals[i].getType() == DataFort.NAS_3_0_DCCN)
 				{
	 				/**
	 				 * Need to add the dual mode NAS and iSCSI Cryptainer Table
	 				 * Top Level Nodes, when this is a dual-mode mount
	 				 */
	 				temp.add(new DefaultMutableTreeNode(DataFort.NAS_COMPONENT));
                    temp.add(new DefaultMutableTreeNode(DataFort.ISCSI_COMPONENT));
 				}

                // A SAN_2_0 appliance gets pool and SAN component leaves in the same way. Any
                // other type stays a leaf, so selecting it is a depth-3 selection.
                if (DFVals[i].getType() == DataFort.SAN_2_0)
                 {
                     /**
                      * Need to add the dual mode Pool and SAN Cryptainer Table
                      * Top Level Nodes, when this is a dual-mode pool mount
                      */
                     temp.add(new DefaultMutableTreeNode(DataFort.POOL_COMPONENT));
                     temp.add(new DefaultMutableTreeNode(DataFort.SAN_COMPONENT));
                 }
			}
		} catch (Exception e)
		{
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "", e); }
		}
	}
	
	protected void addConfigDBs(DefaultMutableTreeNode cdb)
	{
		try
		{
			// Each label is eight characters of the backup ID, chosen by reader version:
			// characters 0 to 7 for the 1.0 reader, 8 to 15 for the 1.5 reader. For example,
			// ABCDEFGHIJKLMNOP gives ABCDEFGH or IJKLMNOP. A shorter ID throws
			// StringIndexOutOfBoundsException, which ends the loop and is logged. Any other reader
			// version adds nothing.
			ConfigDBBackup[] CDBVals = parent.getCDBCatalog().getAllConfigDBBackups();
			for (int i = 0; i < CDBVals.length; i++)
			{
				if (ConfigDBReader.READER_VER == ConfigDBReader.DB_READER_LIB_1_0)
				{
					cdb.add(new DefaultMutableTreeNode(CDBVals[i].getID().substring(0,8)));
				} else if (ConfigDBReader.READER_VER == ConfigDBReader.DB_READER_LIB_1_5)
				{
					cdb.add(new DefaultMutableTreeNode(CDBVals[i].getID().substring(8,16)));
				}
			}
		} catch (Exception e)
		{
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "", e); }
		}
	}
	
	protected void addRecoveryCards(DefaultMutableTreeNode rc)
	{
		try
		{
			// Adds one leaf per card, labelled from getLabel, and handles failures the same way as
			// addKeyArchives.
			RecoveryCard[] RCVals = parent.getKeyCatalog().getAllRecoveryCards();
			for (int i = 0; i < RCVals.length; i++)
			{
				rc.add(new DefaultMutableTreeNode(RCVals[i].getLabel()));
			}
		} catch (Exception e)
		{
			if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "", e); }
		}
	}
	
	protected void addTools(DefaultMutableTreeNode tools)
	{
		// Tool leaves are plain name strings, taken in array order from the parent system's
		// toolNames. The renderer gives every child of the Tools header the tool icon.
		for (int i = 0; i < LTKMSystem.toolNames.length; i++)
		{
			tools.add(new DefaultMutableTreeNode(LTKMSystem.toolNames[i]));
		}
	}

	/**
	 * Puts together the entire right half of the LKM.
	 * 
	 * @throws BrilevelException
	 */
    protected void buildRightScreen() throws BrilevelException
	{
		// Every screen is added to the same right-hand panel and shown or hidden as a whole.
		// buildDataFortScreen must run before the configuration, key-archive, recovery-card and
		// tools builders: they read dfTable's first column class for their renderers, and without
		// dfTable they would throw NullPointerException.
		theRight = new BrilevelLTKMPanel();
		buildSplashScreen();
		buildDataFortScreen();
		buildConfigDBScreen();
		buildKeyArchiveScreen();
		buildRecoveryCardScreen();
		buildToolsScreen();
		// setAllScreensInvisible needs every screen and the tools instruction panel to exist, so
		// it runs only after all the builders. That leaves the splash screen as the only visible
		// screen at startup.
		setAllScreensInvisible();
		// start up with the splash screen up
		theSplashScreen.setVisible(true);

		theRight.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theRight.setLayout(new BoxLayout(theRight, BoxLayout.Y_AXIS));
	}

	protected void buildDataFortScreen() throws BrilevelException
	{
		// Stacks five scroll panes on one vertical panel: the appliance list and four key tables,
		// for NAS, SAN, iSCSI and pool. valueChanged keeps one of them visible for a given
		// selection, so they take turns in the same space.
		theDataFortScreen = new BrilevelLTKMPanel();
        theDataFortScreen.setBackground(Color.white);
		theDataFortScreen.setLayout(new BoxLayout(theDataFortScreen, BoxLayout.Y_AXIS));

        // The model is filled with every appliance when the screen is built. refreshTreeDataForts
        // later replaces the rows through setModelData.
        theDFModel =
            new DataFortTableModel(
                parent.getCDBCatalog().getAllDataForts());
		dfTable = new BrilevelJTable(theDFModel);
        dfTable.setBackground(Color.white);
		dfTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
	    dfTable.addMouseListener(thePopupProcessor);
	    // The model also listens on the table header for clicks and mouse motion, so header
	    // interaction reaches the model directly. Each key table below is wired the same way.
	    dfTable.getTableHeader().addMouseListener(theDFModel);
		dfTable.getTableHeader().addMouseMotionListener(theDFModel);
        // setDefaultRenderer is keyed by the class of column 0, so the renderer covers every
        // column whose class is that same class.
        dfTable.setDefaultRenderer(dfTable.getColumnClass(0),
								   new DefaultLTKMTableCellRenderer());

		dfTablePane = new BrilevelJScrollPane(dfTable);
        dfTablePane.setBackground(Color.white);
        dfTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theDataFortScreen.add(dfTablePane);

        TableColumn column = null;
        // The first column gets a preferred width of 300 and a maximum of 320, and the last column
        // a preferred width of 20. The last index comes from the column count, so it still points
        // at the last column if a model's column count changes.
        int KID_COL_WIDTH = 300;
        int KID_COL_MAX_WIDTH = 320;
        int KVER_COL_WIDTH = 20;
        int col_count = 0;

        // The key models start with no data (null). They receive rows only when an appliance or a
        // component is selected in the tree.
        theDFCryptModel = new CryptainerTableModel(null);
		dfcryptTable = new BrilevelJTable(theDFCryptModel);

		dfcryptTable.setDefaultRenderer(dfcryptTable.getColumnClass(0),
			new CryptainerTableCellRenderer(theDFCryptModel, parent.getKeyCatalog()));
		dfcryptTable.addMouseListener(thePopupProcessor);
		dfcryptTable.getTableHeader().addMouseListener(theDFCryptModel);
		dfcryptTable.getTableHeader().addMouseMotionListener(theDFCryptModel);

        // Cryptainer ID
        column = dfcryptTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(KID_COL_WIDTH);
        column.setMaxWidth(KID_COL_MAX_WIDTH);
        // Key Version
        col_count = dfcryptTable.getColumnModel().getColumnCount();
        column = dfcryptTable.getColumnModel().getColumn(col_count - 1);
        column.setPreferredWidth(KVER_COL_WIDTH);

		dfcryptTablePane = new BrilevelJScrollPane(dfcryptTable);
        dfcryptTablePane.setBackground(Color.white);
        dfcryptTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theDataFortScreen.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theDataFortScreen.add(dfcryptTablePane);

		theDFSANCryptModel = new SANCryptainerTableModel(null);
		dfsancryptTable = new BrilevelJTable(theDFSANCryptModel);

		dfsancryptTable.setDefaultRenderer(dfsancryptTable.getColumnClass(0),
			new SANCryptainerTableCellRenderer(theDFSANCryptModel, parent.getKeyCatalog()));
		dfsancryptTable.addMouseListener(thePopupProcessor);
		dfsancryptTable.getTableHeader().addMouseListener(theDFSANCryptModel);
		dfsancryptTable.getTableHeader().addMouseMotionListener(theDFSANCryptModel);

        // Host Name
        column = dfsancryptTable.getColumnModel().getColumn(0);
        column.setMaxWidth(KID_COL_MAX_WIDTH);
        column.setPreferredWidth(KID_COL_WIDTH);
        // Key Version
        col_count = dfsancryptTable.getColumnModel().getColumnCount();
        column = dfsancryptTable.getColumnModel().getColumn(col_count - 1);
        column.setPreferredWidth(KVER_COL_WIDTH);

		dfsancryptTablePane = new BrilevelJScrollPane(dfsancryptTable);
        dfsancryptTablePane.setBackground(Color.white);
        // The SAN, iSCSI and pool panes start hidden, while the NAS pane keeps its default
        // visibility.
        dfsancryptTablePane.setVisible(false);
	    dfsancryptTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theDataFortScreen.add(dfsancryptTablePane);

        theDFISCSICryptModel = new ISCSICryptainerTableModel(null);
        dfiscsicryptTable = new BrilevelJTable(theDFISCSICryptModel);

        dfiscsicryptTable.setDefaultRenderer(dfiscsicryptTable.getColumnClass(0),
            new ISCSICryptainerTableCellRenderer(theDFISCSICryptModel, parent.getKeyCatalog()));
        dfiscsicryptTable.addMouseListener(thePopupProcessor);
        dfiscsicryptTable.getTableHeader().addMouseListener(theDFISCSICryptModel);
        dfiscsicryptTable.getTableHeader().addMouseMotionListener(theDFISCSICryptModel);

        // Host Name
        column = dfiscsicryptTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(KID_COL_WIDTH);
        column.setMaxWidth(KID_COL_MAX_WIDTH);
        // Key Version
        col_count = dfiscsicryptTable.getColumnModel().getColumnCount();
        column = dfiscsicryptTable.getColumnModel().getColumn(col_count - 1);
        column.setPreferredWidth(KVER_COL_WIDTH);

        dfiscsicryptTablePane = new BrilevelJScrollPane(dfiscsicryptTable);
        dfiscsicryptTablePane.setBackground(Color.white);
        dfiscsicryptTablePane.setVisible(false);
        dfiscsicryptTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
        theDataFortScreen.add(dfiscsicryptTablePane);

        // Pool Cryptainer Model
        theDFPoolCryptModel = new PoolCryptainerTableModel(null);
        dfpoolcryptTable = new BrilevelJTable(theDFPoolCryptModel);

        dfpoolcryptTable.setDefaultRenderer(dfpoolcryptTable.getColumnClass(0),
            new PoolCryptainerTableCellRenderer(theDFPoolCryptModel, parent.getKeyCatalog()));
        dfpoolcryptTable.addMouseListener(thePopupProcessor);
        dfpoolcryptTable.getTableHeader().addMouseListener(theDFPoolCryptModel);
        dfpoolcryptTable.getTableHeader().addMouseMotionListener(theDFPoolCryptModel);

        // Host Name
        column = dfpoolcryptTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(KID_COL_WIDTH);
        column.setMaxWidth(KID_COL_MAX_WIDTH);
        // Key Version
        col_count = dfpoolcryptTable.getColumnModel().getColumnCount();
        column = dfpoolcryptTable.getColumnModel().getColumn(col_count - 1);
        column.setPreferredWidth(KVER_COL_WIDTH);

        dfpoolcryptTablePane = new BrilevelJScrollPane(dfpoolcryptTable);
        dfpoolcryptTablePane.setBackground(Color.white);
        dfpoolcryptTablePane.setVisible(false);
        dfpoolcryptTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
        theDataFortScreen.add(dfpoolcryptTablePane);

		theRight.add(theDataFortScreen);
	}

    protected void buildConfigDBScreen()
    throws BrilevelException
	{
		theConfigDBScreen = new BrilevelLTKMPanel();
		theConfigDBScreen.setLayout(new BoxLayout(theConfigDBScreen,
						   BoxLayout.Y_AXIS));

        // The configuration database model is given both the list of backups and the catalog
        // itself.
        theCDBModel = new ConfigDBTableModel(parent.getCDBCatalog().getAllConfigDBBackups(), parent.getCDBCatalog());
		cdbTable = new BrilevelJTable(theCDBModel);
		cdbTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
	    cdbTable.addMouseListener(thePopupProcessor);

        cdbTable.setDefaultRenderer(dfTable.getColumnClass(0),
								   new DefaultLTKMTableCellRenderer());

		cdbTablePane = new BrilevelJScrollPane(cdbTable);
        cdbTablePane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
		theConfigDBScreen.add(cdbTablePane);

		theRight.add(theConfigDBScreen);
	}

	protected void buildKeyArchiveScreen()
    throws BrilevelException
	{
		theKeyArchiveScreen = new BrilevelLTKMPanel();
		theKeyArchiveScreen.setLayout(new BoxLayout(theKeyArchiveScreen,
							 BoxLayout.Y_AXIS));

		// Key archive rows come from the key catalog, and the model is also given the
		// configuration catalog.
		theKAModel =
			new KeyArchiveTableModel(
				parent.getKeyCatalog().getAllKeyArchives(),
                parent.getCDBCatalog());
		kaTable = new BrilevelJTable(theKAModel);
		kaTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        kaTable.setDefaultRenderer(dfTable.getColumnClass(0),
                                   new DefaultLTKMTableCellRenderer());

		BrilevelJScrollPane upPane = new BrilevelJScrollPane(kaTable);
        upPane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));

		theKeyArchiveScreen.add(upPane);
		kaTable.getTableHeader().addMouseListener(theKAModel);
		kaTable.getTableHeader().addMouseMotionListener(theKAModel);

		theRight.add(theKeyArchiveScreen);
	}

	protected void buildRecoveryCardScreen()
    throws BrilevelException
	{
		theRecoveryCardScreen = new BrilevelLTKMPanel();
		theRecoveryCardScreen.setLayout(new BoxLayout(theRecoveryCardScreen, BoxLayout.Y_AXIS));

		theRCModel =
			new RecoveryCardTableModel(
				parent.getKeyCatalog().getAllRecoveryCards());
		rcTable = new BrilevelJTable(theRCModel);
        rcTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        rcTable.setDefaultRenderer(dfTable.getColumnClass(0),
								   new DefaultLTKMTableCellRenderer());

        rcTable.getTableHeader().addMouseListener(theRCModel);
        rcTable.getTableHeader().addMouseMotionListener(theRCModel);

		BrilevelJScrollPane upPane = new BrilevelJScrollPane(rcTable);
        upPane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));

		theRecoveryCardScreen.add(upPane);

		theRight.add(theRecoveryCardScreen);
	}

	protected void buildToolsScreen()
    throws BrilevelException
	{
		theToolsScreen = new BrilevelLTKMPanel();
		theToolsScreen.setLayout(new BoxLayout(theToolsScreen, BoxLayout.Y_AXIS));
		theToolsScreen.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));

		theToolsModel = new ToolsTableModel();
		toolsTable = new BrilevelJTable(theToolsModel);

	    toolsTable.addMouseListener(thePopupProcessor);
        toolsTable.setDefaultRenderer(dfTable.getColumnClass(0),
								   new DefaultLTKMTableCellRenderer());

        BrilevelJScrollPane upPane = new BrilevelJScrollPane(toolsTable);
		upPane.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));
        theToolsScreen.add(upPane);

		// set up the instruction panel
		theToolsInstructions = new ToolsInstructionsPanel(this);
		theToolsInstructions.setVisible(false);

		theRight.add(theToolsScreen);
		theRight.add(theToolsInstructions);
	}

    protected void buildSplashScreen()
    throws BrilevelException
	{
		theSplashScreen = new BrilevelLTKMPanel();
		theSplashScreen.setLayout(new BorderLayout());
		theSplashScreen.setPreferredSize(new Dimension(RIGHT_WIDTH, UI_TOTAL_HEIGTH));

		// The opening page is built with this frame and fills the splash screen's centre.
		// Selecting the root and calling launchSplashScreen both show it again.
		LTKMOpeningPage theSplash = new LTKMOpeningPage(this);
		theSplashScreen.add(theSplash, BorderLayout.CENTER);
		theSplashScreen.setVisible(true);

		theRight.add(theSplashScreen);
	}

    /**
     * Gets the LTKMSystem parent that was passed in the constructor.
     *
     * @return LTKMSystem
     */
    public LTKMSystem getLTKMSystem()
    {
        return parent;
    }

	/**
	 * Method that handles the tree selections and clicking of menu items.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// A wait cursor is shown while the screen switch and any catalog reads run on the event
		// thread.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	
		// Dispatches on the depth of the selected path: 1 is the root, 2 a header, 3 a node under
		// a header, and 4 a component under a dual-mode appliance. Headers are recognised by
		// object identity against the header fields, so those fields must always point at the
		// nodes currently in the tree.
		if (e.getPath().getPathCount() == 2)
		{
			// Clicked on Data Fort List
			if (e.getPath().getPathComponent(1) == dataforts)
			{
				// Choosing the appliance header empties all four key models and hides their panes.
				// Only the appliance list shows, and no key rows remain from an appliance chosen
				// earlier.
				dfTable.clearSelection();
				// set up the datafort screen
				setAllScreensInvisible();
				theDataFortScreen.setVisible(true);
				theDFCryptModel.setModelData(null);
				dfcryptTablePane.setVisible(false);
				theDFSANCryptModel.setModelData(null);
				dfsancryptTablePane.setVisible(false);
                theDFISCSICryptModel.setModelData(null);
                dfiscsicryptTablePane.setVisible(false);
                theDFPoolCryptModel.setModelData(null);
                dfpoolcryptTablePane.setVisible(false);
				dfTablePane.setVisible(true);
				// After the header is expanded, the following update call repaints the frame
				// immediately.
				theTree.expandPath(new TreePath(dataforts.getPath()));
				// repaint everything
				update(getGraphics());
			}
			// Clicked on Recovery Card LIst
			else if (e.getPath().getPathComponent(1) == rcards)
			{
				launchRecoveryCardList();
			}
			// Clicked on Recovery Key Archive LIst
			else if (e.getPath().getPathComponent(1) == karchives)
			{
				launchRecoveryKeyArchiveLog();
			}
			// Clicked on Tools List
			else if (e.getPath().getPathComponent(1) == tools)
			{
				// Shows only the tools screen and clears the tools table's selection, so no
				// previously chosen tool stays highlighted.
				toolsTable.clearSelection();
				// set up the tools screen
				setAllScreensInvisible();
				theToolsScreen.setVisible(true);
				toolsTable.setVisible(true);
				theTree.expandPath(new TreePath(tools.getPath()));
				// repaint everything
				update(getGraphics());
			}
		}
		else if (e.getPath().getPathCount() == 3)
		{
			// Clicked on a Datafort Itself
			if (e.getPath().getPathComponent(1) == dataforts)
			{
				// set up the datafort screen
				setAllScreensInvisible();
				theDataFortScreen.setVisible(true);
				// the row of this DataFort in the (maybe sorted) DataFort table
				int dfRow = theDFModel.getRowGivenDFID(((DataFort)((DefaultMutableTreeNode)
                                                                 e.getPath().getPathComponent(2)).getUserObject()).getID());
				dfTable.setRowSelectionInterval(dfRow, dfRow);
				try
				{
					String dfid = theDFModel.getDFID(dfRow);
					// Keys are listed for the appliance's latest configuration backup. If there is
					// no backup, the ID passed on is the empty string.
					ConfigDBBackup latest = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(dfid);
					String configdbidToGet = (latest == null) ? "" : latest.getID();
					DataFort df = parent.getCDBCatalog().getDataFortGivenID(dfid);
	                // The first type test that matches decides which model to fill and which
	                // single pane to show, and the appliance list is hidden. If no test matches,
	                // the panes keep their earlier visibility.
	                if (df.isNAS())
                    {
                        theDFCryptModel.setModelData(
							parent.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID
                                                       (configdbidToGet, dfid));
    					dfTablePane.setVisible(false);
						dfcryptTablePane.setVisible(true);
    					dfsancryptTablePane.setVisible(false);
                        dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(false);
					}
					else if (df.isSAN())
					{
						theDFSANCryptModel.setModelData(
							parent.getKeyCatalog().getSANCryptainerDisplayUnitsGivenCDBID
							    (configdbidToGet, dfid));
						dfTablePane.setVisible(false);
						dfcryptTablePane.setVisible(false);
    					dfsancryptTablePane.setVisible(true);
                        dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(false);
					}
	                else if (df.isISCSI())
	                {
	                    theDFISCSICryptModel.setModelData(
	                        parent.getKeyCatalog().getISCSICryptainerDisplayUnitsGivenCDBID
                                                       (configdbidToGet, dfid));
                        dfTablePane.setVisible(false);
    					dfcryptTablePane.setVisible(false);
						dfsancryptTablePane.setVisible(false);
    					dfiscsicryptTablePane.setVisible(true);
                        dfpoolcryptTablePane.setVisible(false);
					}
                    else if (df.isPool())
                    {
                        theDFPoolCryptModel.setModelData(
                            parent.getKeyCatalog().getPoolCryptainerDisplayUnitsGivenCDBID
                                                       (configdbidToGet, dfid));
                        dfTablePane.setVisible(false);
                        dfcryptTablePane.setVisible(false);
                        dfsancryptTablePane.setVisible(false);
                        dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(true);
                    }
				} catch (BrilevelException de)
				{
			        // A catalog failure shows an error, but the appliance row stays selected and
			        // the screen stays visible.
			        JOptionPane.showMessageDialog(this, "Error reading cryptainer information.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
				}
				update(getGraphics());
			}
		}
		else if (e.getPath().getPathCount() == 4)
		{
			// Cryptainer listing for a component of a dual-mode DataFort selected
			if (e.getPath().getPathComponent(1) == dataforts)
			{
				// set up the datafort screen
				setAllScreensInvisible();
				theDataFortScreen.setVisible(true);
				// the row of this DataFort in the (maybe sorted) DataFort table
				int dfRow = theDFModel.getRowGivenDFID(((DataFort)((DefaultMutableTreeNode)
                                                                 e.getPath().getPathComponent(2)).getUserObject()).getID());
				dfTable.setRowSelectionInterval(dfRow, dfRow);
				try
				{
					String dfid = theDFModel.getDFID(dfRow);
					ConfigDBBackup latest = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(dfid);
					String configdbidToGet = (latest == null) ? "" : latest.getID();
					DataFort df = parent.getCDBCatalog().getDataFortGivenID(dfid);

					// Component leaves exist only under dual-mode appliances. For any other
					// appliance the method returns here, before the repaint and cursor reset
					// further down.
					if (!df.isDual())
					{
						return;
					}
			
			
					// A pane is chosen only when the appliance's type test and the selected
					// component's label agree. For example, an appliance that reports NAS with its
					// NAS component selected fills the NAS model. A combination that matches no
					// branch leaves the panes as they were.
					if (df.isNAS() && ((DefaultMutableTreeNode)e.getPath().
                             getPathComponent(3)).toString().equals(DataFort.NAS_COMPONENT))
					{
						theDFCryptModel.setModelData(
							parent.getKeyCatalog().getCryptainerDisplayUnitsGivenCDBID
                           (configdbidToGet, dfid));
						dfTablePane.setVisible(false);
						dfcryptTablePane.setVisible(true);
    					dfsancryptTablePane.setVisible(false);
                        dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(false);
					}
					else if (df.isSAN() && ((DefaultMutableTreeNode)e.getPath().
                             getPathComponent(3)).toString().equals(DataFort.SAN_COMPONENT))
					{
         				theDFSANCryptModel.setModelData(
							parent.getKeyCatalog().getSANCryptainerDisplayUnitsGivenCDBID
							   (configdbidToGet, dfid));
						dfTablePane.setVisible(false);
						dfcryptTablePane.setVisible(false);
    					dfsancryptTablePane.setVisible(true);
                        dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(false);
					}
					else if (df.isISCSI() && ((DefaultMutableTreeNode)e.getPath().
                             getPathComponent(3)).toString().equals(DataFort.ISCSI_COMPONENT))
					{
						theDFISCSICryptModel.setModelData(
							parent.getKeyCatalog().getISCSICryptainerDisplayUnitsGivenCDBID
                          (configdbidToGet, dfid));
						dfTablePane.setVisible(false);
    					dfcryptTablePane.setVisible(false);
						dfsancryptTablePane.setVisible(false);
    					dfiscsicryptTablePane.setVisible(true);
                        dfpoolcryptTablePane.setVisible(false);
					}
					else if (df.isPool() && ((DefaultMutableTreeNode)e.getPath().
                             getPathComponent(3)).toString().equals(DataFort.POOL_COMPONENT))
					{
						theDFPoolCryptModel.setModelData(
							parent.getKeyCatalog().getPoolCryptainerDisplayUnitsGivenCDBID
                          (configdbidToGet, dfid));
						dfTablePane.setVisible(false);
    					dfcryptTablePane.setVisible(false);
						dfsancryptTablePane.setVisible(false);
    					dfiscsicryptTablePane.setVisible(false);
                        dfpoolcryptTablePane.setVisible(true);
					}
				} catch (BrilevelException de)
				{
			        JOptionPane.showMessageDialog(this, "Error reading cryptainer information.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
				}
			}
            update(getGraphics());
		}
		else if (e.getPath().getPathCount() == 1)	// Top level node
		{
			// Clicked on the splash screen
			launchSplashScreen();
		}
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Set all screens in the LKM as Visible=false;
	 */
    public void setAllScreensInvisible()
	{
		// Hides every right-hand screen and the tools instructions, and callers then make one of
		// them visible. The key panes inside the appliance screen are not changed here.
		theConfigDBScreen.setVisible(false);
		theRecoveryCardScreen.setVisible(false);
		theDataFortScreen.setVisible(false);
		theKeyArchiveScreen.setVisible(false);
		theToolsScreen.setVisible(false);
		theToolsInstructions.setVisible(false);
		theSplashScreen.setVisible(false);
	}

    public static void main(String[] args)
    {
        new LTKMUI(null);
    }

	/**
	 * This field is replaced by a new node on every refreshTreeDataForts. Code elsewhere must read
	 * the field again each time rather than keep the old node.
	 */
	public DefaultMutableTreeNode dataforts;
	/**
	 * The root and header nodes are created once by buildLeftScreen and buildTheTree. valueChanged
	 * and the menu actions compare path components against them by identity.
	 */
	protected DefaultMutableTreeNode top;
	protected DefaultMutableTreeNode rcards;
	protected DefaultMutableTreeNode karchives;
	protected DefaultMutableTreeNode tools;

	/**
	 * Custom Tree Cell Renderer used to render DataFort appliances,
	 * Configuration Databases, Key Archives, Recovery Cards, and Tools entries
	 * as special icons on the JTree.
	 */
    public static class LTKMTreeCellRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * The icons come in pairs: On for a selected node and Off for an unselected one. The
		 * appliance icon also has an inactive pair, used for appliances whose status is not
		 * active.
		 */
		ImageIcon configdbIconOn;
	    ImageIcon datafortIconOn;
	    ImageIcon keyarchiveIconOn;
	    ImageIcon recoveryCardIconOn;
	    ImageIcon toolIconOn;

	    ImageIcon configdbIconOff;
	    ImageIcon datafortIconOff;
	    ImageIcon keyarchiveIconOff;
	    ImageIcon recoveryCardIconOff;
	    ImageIcon toolIconOff;
	    ImageIcon inactivedatafortIconOn;
		ImageIcon inactivedatafortIconOff;
	    private final LTKMUI mainUI;

	    public LTKMTreeCellRenderer(LTKMUI mainUI)
		{
			super();
			this.mainUI = mainUI;

            // The ImageIcon(String) constructor treats these as file names resolved against the
            // working directory, not as classpath resources.
            configdbIconOn = new ImageIcon("com/brilevel/ui/images/iconConfigDBOn.gif");
            datafortIconOn = new ImageIcon("com/brilevel/ui/images/iconDatafortOn.gif");
            inactivedatafortIconOn = new ImageIcon("com/brilevel/ui/images/inactiveDFon.gif");
            keyarchiveIconOn = new ImageIcon("com/brilevel/ui/images/iconKeyArchiveOn.gif");
            recoveryCardIconOn = new ImageIcon("com/brilevel/ui/images/iconRecoveryCardsOn.gif");
            toolIconOn = new ImageIcon("com/brilevel/ui/images/iconToolsOn.gif");

            configdbIconOff = new ImageIcon("com/brilevel/ui/images/iconConfigDBOff.gif");
            datafortIconOff = new ImageIcon("com/brilevel/ui/images/iconDatafortOff.gif");
			inactivedatafortIconOff = new ImageIcon("com/brilevel/ui/images/inactiveDFoff.gif");
            keyarchiveIconOff = new ImageIcon("com/brilevel/ui/images/iconKeyArchiveOff.gif");
            recoveryCardIconOff = new ImageIcon("com/brilevel/ui/images/iconRecoveryCardsOff.gif");
            toolIconOff = new ImageIcon("com/brilevel/ui/images/iconToolsOff.gif");
		}
	    
	    public Component getTreeCellRendererComponent(JTree tree, Object value,
						boolean sel, boolean expanded,
						boolean leaf, int row, 
						boolean hasFocus)
		{
			// The superclass call must come first, because it sets the label text, colours and
			// default icon. The branches below replace only the icon, and a node that matches no
			// branch keeps the default icon.
			super.getTreeCellRendererComponent(tree, value, sel,
							   expanded, leaf, row,
							   hasFocus);
			DefaultMutableTreeNode node = 
			    (DefaultMutableTreeNode)value;
	    
			// A node whose parent is the appliance header gets the appliance icon, chosen by
			// active status and by selection. The cast assumes addDataForts put an appliance
			// record in the node. For example, an inactive, unselected appliance gets
			// inactivedatafortIconOff.
			if ((node.getParent() != null) &&
				(((DefaultMutableTreeNode)node.getParent())
				 .getUserObject().toString().equals(DF_HEADER_STRING)))
			{
				if (((DataFort)node.getUserObject()).getStatus() == DataFort.DATAFORT_ACTIVE)
				{
					if (sel)
					{
						setIcon(datafortIconOn);
					} else
					{
						setIcon(datafortIconOff);
					}
				} else
				{
					if (sel)
					{
						setIcon(inactivedatafortIconOn);
					} else
					{
						setIcon(inactivedatafortIconOff);
					}
				}
			} else if ((node.getParent() != null) &&
					   (((DefaultMutableTreeNode)node.getParent())
					    .getUserObject().toString().equals(TOOLS_HEADER_STRING)))
			{
				// Children of the Tools header get the tool icon, On when selected and Off
				// otherwise.
				if (sel)
				{
					setIcon(toolIconOn);
				} else
				{
					setIcon(toolIconOff);
				}

			    if ((node.getParent() != null) &&
				((node.getUserObject().toString().equals(RC_HEADER_STRING))))
				{
				    if (sel)
					{
				        setIcon(recoveryCardIconOn);
					} else
					{
					    setIcon(recoveryCardIconOff);
					}
		        }

				if ((node.getParent() != null) &&
					(node.getUserObject().toString().equals(KA_HEADER_STRING)))
				{
					if (sel)
					{
						setIcon(keyarchiveIconOn);
					} else
					{
						setIcon(keyarchiveIconOff);
					}
		        }

			} else if ((node.getParent() != null) &&
					   (node.getUserObject().toString().equals(RC_HEADER_STRING)))
			{  
				// The recovery-card and key-archive headers are matched by their own label, not by
				// their parent's. Only the header node itself gets the card or archive icon.
				if (sel)
				{
					setIcon(recoveryCardIconOn);
				} else
				{
					setIcon(recoveryCardIconOff);
				}
			} else if ((node.getParent() != null) &&
					   (((DefaultMutableTreeNode)node.getParent())
					    .getUserObject().toString().equals(CDB_HEADER_STRING)))
			{
				// Children of a node labelled with the configuration database header get the
				// configuration database icon.
				if (sel)
				{
					setIcon(configdbIconOn);
				} else
				{
					setIcon(configdbIconOff);
				}
			} else if ((node.getParent() != null) &&
					   (node.getUserObject().toString().equals(KA_HEADER_STRING)))
			{
				if (sel)
				{
					setIcon(keyarchiveIconOn);
				} else
				{
					setIcon(keyarchiveIconOff);
				}
			}
			// The same renderer component is returned for every cell, so every call must set the
			// icon again; nothing carries over between cells.
			return this;
		}
	}

    /**
     * Resets the LKM Database under the current UI.
     */
    public static void doZeroize()
    {
        // A static version of the Zeroize menu action for callers that have no frame reference. It
        // works through mLTKMUI and does not ask for YES, so any confirmation is up to the caller.
        // Where the menu action prints a stack trace on failure, this one logs exceptions other
        // than the project's type to the auditor.
        try
        {
            mLTKMUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            mLTKMUI.theTree.clearSelection();
            mLTKMUI.parent.getImportManager().resetDB();
            MessageQueue.SERVICE.sendMessage(
                new MessageQueue.Message(MessageQueue.Message.CMD_RESTART),
                10);
            mLTKMUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception f)
        {
            mLTKMUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(null, "Error reseting database. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(f instanceof BrilevelException)) { mLTKMUI.getAuditor().log(Level.WARNING, "Error reseting database.", f); }
        }
        
        // As in the menu action, the root is selected again and the tree refreshed even when the
        // reset failed.
        mLTKMUI.theTree.setSelectionRow(0);
        mLTKMUI.refreshTree();
    }

	/**
	 * Launches the Configuration Database Loader.
	 */
    public void launchConfigDBLoader()
	{
		// Shows the loader, then moves it 200 to the right of and 110 below the frame's top-left
		// corner; a frame at 100,100 puts it at 300,210. Finally this frame is disabled, and
		// nothing in this method enables it again.
		theCDBLoaderWiz.setVisible(true);
        theCDBLoaderWiz.setLocation(
        (int)getLocation().getX() + WIZARD_LEFT_OFFSET,
        (int)getLocation().getY() + WIZARD_TOP_OFFSET);
		setEnabled(false);
	}

    public void launchSWRecoveryTool()
	{
		// Unlike the other launchers, this keeps the position set in buildWizards, centred on the
		// frame, before disabling the frame.
		theSWRecoveryWizard.setVisible(true);
		setEnabled(false);
	}

    /**
     * Puts up the splash screen that is displayed on start up of the system.
     */
    public void launchSplashScreen()
	{
		setAllScreensInvisible();
		theSplashScreen.setVisible(true);
		update(getGraphics());
	}

	/**
	 * Launches the File Diagnosis Tool.
	 */
    public void launchFileDiagnostic()
	{
		// Uses the same offsets and frame disabling as launchConfigDBLoader.
		theFileDiag.setVisible(true);
        theFileDiag.setLocation(
        (int)getLocation().getX() + WIZARD_LEFT_OFFSET,
        (int)getLocation().getY() + WIZARD_TOP_OFFSET);
		setEnabled(false);
	}

	/**
	 * Brings the user up to the Recovery Card List.
	 */
    public void launchRecoveryCardList()
	{
    	// Clears the card table's selection so no card stays selected from an earlier visit, then
    	// shows only the card screen and expands its tree node.
    	rcTable.clearSelection();

		setAllScreensInvisible();
		theRecoveryCardScreen.setVisible(true);
		theTree.expandPath(new TreePath(rcards.getPath()));

        update(getGraphics());
	}

	/**
	 * Brings the user up to the Key Archive List.
	 */
    public void launchRecoveryKeyArchiveLog()
	{
		// Works like launchRecoveryCardList, for the key archive screen and its header node.
		kaTable.clearSelection();

		setAllScreensInvisible();
		theKeyArchiveScreen.setVisible(true);
		theTree.expandPath(new TreePath(karchives.getPath()));

        update(getGraphics());
	}

	/**
	 * Launches the Recovery Card Report Wizard.
	 */
    public void launchRCReportWizard()
	{
        // Moves the report wizard before showing it and, unlike most launchers, leaves this frame
        // enabled.
        theRCReportWiz.setLocation(
        (int)getLocation().getX() + WIZARD_LEFT_OFFSET,
        (int)getLocation().getY() + WIZARD_TOP_OFFSET);

		theRCReportWiz.setVisible(true);
	}

	/**
	 * Launches the Key Archive Generator Wizard.
	 */
    protected void launchMasterKeyArchiveWizard()
	{
        // Targets are filled in before the wizard is shown. If that step throws, the wizard stays
        // hidden and the frame stays enabled.
        try
	    {
	    	setCurrentMasterKeyForKeyArchiveWizard();
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading necessary information.", e); }
        	JOptionPane.showMessageDialog(
                this, "Error reading necessary information. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	return;
	    }
	
	    theMasterKeyArchiveGenWiz.setVisible(true);
		setEnabled(false);
	}

	/**
	 * Launches the Configure Database Wizard.
	 */
    protected void launchConfigDBConfigure()
	{
		// Any failure here, including one of the project's own type, only shows a dialog; nothing
		// is logged.
		try
	    {
	    	setCurrentDataFortForConfigWizard();
	    } catch (Exception e)
	    {
        	JOptionPane.showMessageDialog(
			    this, "Error reading DataFort information. Please try again.",
                TITLE_STRING, JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
		
	    theCDBConfigureWiz.setVisible(true);
		setEnabled(false);
	}

	/**
	 * Opens a file or web address with the platform's opener: the desktop's
	 * (java.awt.Desktop) where it has one, else xdg-open, open or cmd start.
	 *
	 * @param target file: or https: address
	 * @throws Exception when no opener is available
	 */
    static void openWithPlatform(URI target) throws Exception
	{
        // A file: address uses the desktop OPEN action on the local file, and any other scheme
        // uses BROWSE. The desktop route is taken only when the platform supports that particular
        // action.
        boolean isFile = "file".equals(target.getScheme());
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(
                isFile ? Desktop.Action.OPEN : Desktop.Action.BROWSE))
        {
            if (isFile)
                Desktop.getDesktop().open(new File(target));
            else
                Desktop.getDesktop().browse(target);
            return;
        }
        // The fallback depends on os.name. Names starting with windows run cmd /c start with an
        // empty quoted title, so start does not take the address as the window title. Names
        // starting with mac run open, and all others run xdg-open. The process is started but not
        // waited on; exec throws only if the command cannot be started.
        String os = System.getProperty("os.name").toLowerCase();
        Runtime.getRuntime().exec(os.startsWith("windows")
            ? new String[] { "cmd", "/c", "start", "\"\"", target.toString() }
            : new String[] { os.startsWith("mac") ? "open" : "xdg-open", target.toString() });
	}

	/**
	 * Launches the Web version of the DataFort Appliance's User Interface.
	 */
    protected void launchWebUI()
	{
	    DataFort df;
	    try
	    {
			// The target is the appliance selected in dfTable.
			String dfid = theDFModel.getDFID(dfTable.getSelectedRow());
            df = parent.getCDBCatalog().getDataFortGivenID(dfid);
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading DataFort information.", e); }
        	JOptionPane.showMessageDialog(
                this, "Error reading DataFort information. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	return;
	    }

		try
		{
            URI webUI = new URI("https://" + df.getHostname());
            if (webUI.getHost() == null
                || webUI.getRawUserInfo() != null
                || (webUI.getRawPath() != null && webUI.getRawPath().length() > 0)
                || webUI.getRawQuery() != null
                || webUI.getRawFragment() != null)
            {
                throw new BrilevelException("Invalid DataFort host name.");
            }
            openWithPlatform(webUI);
		} catch (Exception f)
		{
            JOptionPane.showMessageDialog(null, "Error starting browser. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(f instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error starting browser.", f); }
		}
	}

	/**
	 * Launches the Cryptainer Key Export Tool/Wizard for all the keys in a Database Backup.
	 */
    protected void launchCryptainerKeyFileWizardForAllKeysInDB()
	{
        // Uses the latest backup of the appliance selected in dfTable. With no backup, calling
        // getID on null throws NullPointerException, which the catch block reports and logs.
        try
	    {
			String cdbid =
				parent.getCDBCatalog().
					getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

	    	setCurrentCryptainerKeysForWizard(cdbid);
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
        	JOptionPane.showMessageDialog(
                this, "Error reading Cryptainer Key information. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	return;
	    }
	
	    theCryptKeyGenWiz.setVisible(true);
		setEnabled(false);
	}

	/**
	 * Launches the Cryptainer Key Export Tool/Wizard for all the keys in a Configuration Database.
	 */
    protected void launchCryptainerKeyFileWizardForAllKeysInDF()
	{
        try
	    {
			String configdbid =
				parent.getCDBCatalog().
					getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

	    	setCurrentCryptainerKeysForWizard(configdbid);
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Reading Cryptainer Key information.", e); }
        	// A message containing No Cryptainers, which setCurrentCryptainerKeysForWizard throws
        	// for an empty key list, gets its own dialog text. The null check covers exceptions
        	// that carry no message.
        	if (null != e.getMessage() && -1 != e.getMessage().indexOf("No Cryptainers"))
        	{
            	JOptionPane.showMessageDialog(
                    this, "This DataFort does not have any Cryptainer Keys associated with it.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	} else
        	{
            	JOptionPane.showMessageDialog(
                    this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	}
        	return;

	    }
	
	    theCryptKeyGenWiz.setVisible(true);
		setEnabled(false);
	}

    /**
     * Launches the Secure Cryptainer Key Export Tool/Wizard for all the keys in a Configuration Database.
     */
    protected void launchSecureCryptainerKeyFileWizardForAllKeysInDF()
    {
        try
        {
            String configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

            setCurrentCryptainerKeysForSecureCKFWizard(configdbid);
        } catch (Exception e)
        {
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Reading Cryptainer Key information.", e); }
            // Splits on the No Cryptainers message in the same way as the plain export.
            if (-1 != e.getMessage().indexOf("No Cryptainers"))
            {
                JOptionPane.showMessageDialog(
                    this, "This DataFort does not have any Cryptainer Keys associated with it.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            } else
            {
                JOptionPane.showMessageDialog(
                    this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            }
            return;

        }
        theSecureCryptKeyGenWiz.setVisible(true);
        setEnabled(false);
    }

	/**
	 * Returns false if no Cryptainer is selected in the Cryptainer Tables of
	 * the visible screen, true otherwise.
	 */
    protected boolean isSingleCryptainerSelected()
	{
	    // On the appliance screen this returns false only when all four key tables report -1 as
	    // their selected row. When neither the appliance screen nor the configuration screen is
	    // visible, it returns true.
	    if (theDataFortScreen.isVisible())
		{
	    	if (dfcryptTable.getSelectedRow() == -1
                && dfsancryptTable.getSelectedRow() == -1 
                && dfiscsicryptTable.getSelectedRow() == -1 
                && dfpoolcryptTable.getSelectedRow() == -1)
			{
	    	    return false;
			}
		} else if (theConfigDBScreen.isVisible())
		{
			if (cdbcryptTable.getSelectedRow() == -1)
			{
				return false;
			}
	    }
	    return true;
	}

    /**
	 * Launches the Import Wizard.
	 */
	public void launchImportDBWizard()
	{
		// Uses the same placement offsets and frame disabling as launchConfigDBLoader.
		theImportDBWizard.setVisible(true);
        theImportDBWizard.setLocation(
		(int)getLocation().getX() + WIZARD_LEFT_OFFSET,
		(int)getLocation().getY() + WIZARD_TOP_OFFSET);
		setEnabled(false);
	}
	
	/**
	 * Launches the Export Wizard
	 */
	public void launchExportDBWizard()
	{
		// Uses the same placement offsets and frame disabling as launchImportDBWizard.
		theExportDBWizard.setVisible(true);
        theExportDBWizard.setLocation(
		(int)getLocation().getX() + WIZARD_LEFT_OFFSET,
		(int)getLocation().getY() + WIZARD_TOP_OFFSET);
		setEnabled(false);
	}

	/**
	 * Launches the DataFort Properties Dialog - Shows the properties of a particular
	 * DataFort record in the LTKM Database.
	 */
	public void showDFProperties()
	{
        try
	    {
			// Passes the selected appliance record and its latest backup, which can be null, to
			// the properties dialog, then moves and shows the dialog.
			theDFPropertiesWizard.setData(parent.getCDBCatalog().getDataFortGivenID
								   (theDFModel.getDFID(dfTable.getSelectedRow())),
								   parent.getCDBCatalog().
								   getLatestConfigDBBackupGivenDataFortID
								   (theDFModel.getDFID(dfTable.getSelectedRow())));
            theDFPropertiesWizard.setLocation(
            (int)getLocation().getX() + WIZARD_LEFT_OFFSET,
            (int)getLocation().getY() + WIZARD_TOP_OFFSET);
			theDFPropertiesWizard.setVisible(true);
	    } catch (Exception e)
	    {
        	JOptionPane.showMessageDialog(
                this, "Error displaying DataFort properties. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error displaying DataFort properties.", e); }
        	return;
	    }
	}
	
	/**
	 * Launches the Cryptainer Key Export Tool/Wizard for a single Cryptainer.
	 */
	public void launchCryptainerKeyFileWizardForSingleKey()
	{
		try
	    {
	    	// The key target is set before showing the wizard. If that throws, the wizard stays
	    	// hidden and the frame stays enabled.
	    	setSingleKeyForWizard();
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
        	JOptionPane.showMessageDialog(
                this, "Error reading Cryptainer Key information. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	return;
	    }
	
	    theCryptKeyGenWiz.setVisible(true);
		setEnabled(false);
	}

	/**
	 * Launches the Secure Cryptainer Key Export Tool/Wizard for a single Cryptainer.
	 */
	public void launchSecureCryptainerKeyFileWizardForSingleKey()
	{
		try
	    {
			// Follows the same pattern as the plain single-key export, with the secure wizard and
			// its own target setter.
			setSingleKeyForSecureCKExportWizard();
	    } catch (Exception e)
	    {
		    if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
        	JOptionPane.showMessageDialog(
                this, "Error reading Cryptainer Key information. Please try again.",
				TITLE_STRING, JOptionPane.ERROR_MESSAGE);
        	return;
	    }
	
	    theSecureCryptKeyGenWiz.setVisible(true);
		setEnabled(false);
	}

	
	/**
	 * Sets the current Master Key Archive Information in the Key Archive Generation Tool/Wizard.
	 */
    protected void setCurrentMasterKeyForKeyArchiveWizard()
      throws BrilevelException
	{
		// The master key IDs are looked up only when the appliance screen is visible, from the
		// latest backup of the selected appliance. In that case the appliance ID and its decoded
		// recovery type are also set on the wizard. Otherwise the IDs passed on stay null.
		String[] mkids=null;
	    DataFort df;

	    if (theDataFortScreen.isVisible())
		{

	    	df = parent.getCDBCatalog().getDataFortGivenID
	    	    (theDFModel.getDFID(dfTable.getSelectedRow()));
	
	    	mkids = parent.getKeyCatalog().getMKIDsGivenConfigDBID
	    	    (parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID
	    	    (theDFModel.getDFID(dfTable.getSelectedRow())).getID());
	
	    	theMasterKeyArchiveGenWiz.setTargetDataFortID(df.getID());
			theMasterKeyArchiveGenWiz.setRecoveryType(
				KeyTranslationWizard.decodeRecoveryType(df));
	    } else if (theConfigDBScreen.isVisible())
	    {
	    }
	    theMasterKeyArchiveGenWiz.setTargetMasterKeyIDs(mkids);
	}

	/**
	 * Sets the current DataFort in the Configuration Database Wizard.
	 */
    protected void setCurrentDataFortForConfigWizard()
      throws BrilevelException
	{
			// The target is the appliance selected in dfTable, looked up again in the catalog.
			String dfid = theDFModel.getDFID(dfTable.getSelectedRow());
			DataFort df = parent.getCDBCatalog().getDataFortGivenID(dfid);
	    theCDBConfigureWiz.setTargetDataFort(df);
	}

    /**
     * Sets the Cryptainer Keys of a Configuration Database in the Cryptainer Key File Tool/Wizard.
     * 
     * @param cdbid the Configuration Database ID
     * @throws BrilevelException
     */
    protected void setCurrentCryptainerKeysForWizard(String cdbid)
      throws BrilevelException
	{
	    // A null or empty key array throws with the message No Cryptainers, which the callers
	    // match by text. The suggested file name is the appliance name, then -allkeys, then the
	    // key-file extension; an appliance named fort1 gives fort1-allkeys plus that extension.
	    // The recovery type comes from the given backup ID.
	    CryptainerKey[] cks =
			parent.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(cdbid);
	    if (null == cks || 0 == cks.length)
		{
	        throw new BrilevelException("No Cryptainers");
        }

		DataFort df = parent.getCDBCatalog().
			getDataFortGivenID(theDFModel.getDFID(dfTable.getSelectedRow()));
	
	    theCryptKeyGenWiz.setTargetCryptainerKeys(cks, df.getName() + "-allkeys" +
										LTKMSystem.CKF_FILE_EXT,
										parent.getKeyCatalog().
										getRecoveryTypeGivenCDBID(cdbid));
	}

    protected void setCurrentCryptainerKeysForSecureCKFWizard(String cdbid)
    throws BrilevelException
    {
        CryptainerKey[] cks =
            parent.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(cdbid);
        if (null == cks || 0 == cks.length)
        {
            throw new BrilevelException("No Cryptainers");
       }

        DataFort df = parent.getCDBCatalog().
            getDataFortGivenID(theDFModel.getDFID(dfTable.getSelectedRow()));
        // The backup ID handed to the secure wizard is looked up again from the selected
        // appliance's latest backup. The appliance ID is passed too, and the file name uses the
        // secure export extension.
        String configdbid =
            parent.getCDBCatalog().
            getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

        theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, df.getName() + "-allkeys" +
                                              LTKMSystem.LKM_FILE_EXT,
                                              configdbid, df.getID());
    }

	/**
	 * Sets the target Cryptainer Information for the Key Export Tool/Wizard.
	 */
    protected void setSingleKeyForWizard()
      throws BrilevelException
	{
	    // Exports the single key selected in whichever key table is showing, checked in NAS, SAN,
	    // iSCSI, pool order. The key is fetched by its ID within the selected appliance's latest
	    // backup. If no key table is showing, no target is set and nothing is thrown.
	    String ckid = null;
		String configdbid = null;
	    CryptainerKey[] cks = null;
	    Object temp;

		DataFort df = parent.getCDBCatalog().getDataFortGivenID
	    	    (theDFModel.getDFID(dfTable.getSelectedRow()));


	    if (dfcryptTable.isShowing())
		{
	    	ckid = theDFCryptModel.getCKID(dfcryptTable.getSelectedRow());
			configdbid =
				parent.getCDBCatalog().
					getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

			// For a NAS key, columns 5 and 6 of the selected row give realServer and realShare. If
			// both are empty, the file name is the key ID plus the extension; otherwise it is
			// server_share plus the extension. For example, srv1 and data give srv1_data, and an
			// empty server with share data gives _data.
			temp = theDFCryptModel.getValueAt(dfcryptTable.getSelectedRow(), 5);
	   		String realServer = new String((String)temp);
			temp = theDFCryptModel.getValueAt(dfcryptTable.getSelectedRow(), 6);
			String realShare = new String((String)temp);
			cks = new CryptainerKey[1];
	   		cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid, configdbid);

	    	if (realServer.equals("") && realShare.equals("") == true)
            {
                theCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                                                          LTKMSystem.CKF_FILE_EXT,
                                                          parent.getKeyCatalog().
                                                          getRecoveryTypeGivenCDBID(configdbid));
	    	} else
            {
                theCryptKeyGenWiz.setTargetCryptainerKeys(cks, realServer + "_" +
                                                          realShare + LTKMSystem.CKF_FILE_EXT,
                                                          parent.getKeyCatalog()
                                                          .getRecoveryTypeGivenCDBID(configdbid));
	    	}
		} else if (dfsancryptTable.isShowing())
		{
			ckid = theDFSANCryptModel.getCKID(dfsancryptTable.getSelectedRow());
			configdbid =
				parent.getCDBCatalog().
					getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

	   		// The SAN file name comes from column 5 of the selected row, falling back to the key
	   		// ID when that cell is empty. The cell must hold a String, or the cast throws
	   		// ClassCastException.
	   		String name = new String((String)theDFSANCryptModel
                            .getValueAt(dfsancryptTable.getSelectedRow(), 5));
	  		cks = new CryptainerKey[1];
	   		cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);

	    	if (name.equals(""))
	    	{
				theCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
										LTKMSystem.CKF_FILE_EXT,
										parent.getKeyCatalog().
										getRecoveryTypeGivenCDBID(configdbid));
	    	} else
	    	{
				theCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
										LTKMSystem.CKF_FILE_EXT,
										parent.getKeyCatalog().
										getRecoveryTypeGivenCDBID(configdbid));
	    	}
	    } else if (dfiscsicryptTable.isShowing())
		{
	    	ckid = theDFISCSICryptModel.getCKID(dfiscsicryptTable.getSelectedRow());
			configdbid =
				parent.getCDBCatalog().
					getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

	   		// iSCSI and pool file names come from column 0, with the same fallback to the key ID
	   		// for an empty name.
	   		String name = new String((String)theDFISCSICryptModel.
                            getValueAt(dfiscsicryptTable.getSelectedRow(), 0));
	  		cks = new CryptainerKey[1];
	   		cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);

	    	if (name.equals(""))
	    	{
				theCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
										LTKMSystem.CKF_FILE_EXT,
										parent.getKeyCatalog().
										getRecoveryTypeGivenCDBID(configdbid));
	    	} else
	    	{
				theCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
										LTKMSystem.CKF_FILE_EXT,
										parent.getKeyCatalog().
										getRecoveryTypeGivenCDBID(configdbid));
	    	}
	    } else if (dfpoolcryptTable.isShowing())
        {
            ckid = theDFPoolCryptModel.getCKID(dfpoolcryptTable.getSelectedRow());
            configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

            String name = new String((String)theDFPoolCryptModel.
                            getValueAt(dfpoolcryptTable.getSelectedRow(), 0));
            cks = new CryptainerKey[1];
            cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);

            if (name.equals(""))
            {
                theCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                                                          LTKMSystem.CKF_FILE_EXT,
                                                          parent.getKeyCatalog().
                                                          getRecoveryTypeGivenCDBID(configdbid));
            } else
            {
                theCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
                                                          LTKMSystem.CKF_FILE_EXT,
                                                          parent.getKeyCatalog().
                                                          getRecoveryTypeGivenCDBID(configdbid));
            }
        }
	}

    protected void setSingleKeyForSecureCKExportWizard()
    throws BrilevelException
    {
        // Uses the same table order and name rules as setSingleKeyForWizard, but the NAS name
        // comes from columns 0 and 1 and the SAN name from column 3. The secure wizard also
        // receives the backup ID and the appliance ID.
        String ckid = null;
        String configdbid = null;
        CryptainerKey[] cks = null;
        Object temp;

        DataFort df = parent.getCDBCatalog().getDataFortGivenID
            (theDFModel.getDFID(dfTable.getSelectedRow()));

        if (dfcryptTable.isShowing())
        {
            ckid = theDFCryptModel.getCKID(dfcryptTable.getSelectedRow());
            configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();
    
            temp = theDFCryptModel.getValueAt(dfcryptTable.getSelectedRow(), 0);
            String realServer = new String((String)temp);
            temp = theDFCryptModel.getValueAt(dfcryptTable.getSelectedRow(), 1);
            String realShare = new String((String)temp);
            cks = new CryptainerKey[1];
            cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid, configdbid);
    
            if (realServer.equals("") && realShare.equals("") == true)
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            } else
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, realServer + "_" +
                    realShare + LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            }
        } else if (dfsancryptTable.isShowing())
        {
            ckid = theDFSANCryptModel.getCKID(dfsancryptTable.getSelectedRow());
            configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();
    
            String name = new String((String)theDFSANCryptModel
                            .getValueAt(dfsancryptTable.getSelectedRow(), 3));
            cks = new CryptainerKey[1];
            cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);
    
            if (name.equals(""))
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            } else
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            }
        } else if (dfiscsicryptTable.isShowing())
        {
            ckid = theDFISCSICryptModel.getCKID(dfiscsicryptTable.getSelectedRow());
            configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

            String name = new String((String)theDFISCSICryptModel.
                            getValueAt(dfiscsicryptTable.getSelectedRow(), 0));
            cks = new CryptainerKey[1];
            cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);

            if (name.equals(""))
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            } else
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            }
        } else if (dfpoolcryptTable.isShowing())
        {
            ckid = theDFPoolCryptModel.getCKID(dfpoolcryptTable.getSelectedRow());
            configdbid =
                parent.getCDBCatalog().
                    getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();

            String name = new String((String)theDFPoolCryptModel.
                            getValueAt(dfpoolcryptTable.getSelectedRow(), 0));
            cks = new CryptainerKey[1];
            cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid,configdbid);

            if (name.equals(""))
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, cks[0].getID() +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            } else
            {
                theSecureCryptKeyGenWiz.setTargetCryptainerKeys(cks, name +
                    LTKMSystem.LKM_FILE_EXT,
                    configdbid, df.getID());
            }
        }
    }

    /**
     * Launches the Key Upgrade and Translation Wizard for a single Cryptainer Key.
     *
     */
    public void launchKeyTranslateWizardForSingleKey()
    {
        // Does nothing unless the appliance screen is visible. The key ID comes from the first
        // showing key table in NAS, SAN, iSCSI, pool order. If none is showing, ckid stays null
        // and the catalog lookup receives null.
        String ckid = null;
        String configdbid = null;
        CryptainerKey[] cks = null;
        
        try
        {
            // if you are in the data fort screen
            if (theDataFortScreen.isVisible())
            {
                DataFort df = parent.getCDBCatalog().getDataFortGivenID
                    (theDFModel.getDFID(dfTable.getSelectedRow()));
                if (dfcryptTable.isShowing())
                {
                    ckid = theDFCryptModel.getCKID(dfcryptTable.getSelectedRow());
                } else if (dfsancryptTable.isShowing())
                {
                    ckid = theDFSANCryptModel.getCKID(dfsancryptTable.getSelectedRow());
                } else if (dfiscsicryptTable.isShowing())
                {
                    ckid = theDFISCSICryptModel.getCKID(dfiscsicryptTable.getSelectedRow());
                } else if (dfpoolcryptTable.isShowing())
                {
                    ckid = theDFPoolCryptModel.getCKID(dfpoolcryptTable.getSelectedRow());
                }

                configdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(
                        dfTable.getSelectedRow())).getID();

                cks = new CryptainerKey[1];
                cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid, configdbid);

                // No upgrade is requested here, and the recovery type is looked up by backup ID.
                // The upgrade variant below looks it up by key ID instead.
                theKeyTranslationWizard.setUpgradeMode(KeyTranslationWizard.UPGRADE_NONE);
                theKeyTranslationWizard.setCryptainerKeysAndDFIDForTranslation(
                    cks, theDFModel.getDFID(dfTable.getSelectedRow()),
                    parent.getKeyCatalog().getRecoveryTypeGivenCDBID(configdbid));

                theKeyTranslationWizard.setVisible(true);
                setEnabled(false);
            }
        } catch (Exception e)
        {
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
            JOptionPane.showMessageDialog(this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Launches the Key Upgrade and Translation Wizard for all Cryptainer keys in a
     * DataFort configuration Database.
     *
     */
    protected void launchKeyTranslateWizardForAllKeysInDF()
    {
        try
        {
            // Sends every key of the selected appliance's latest backup to translation without an
            // upgrade. An empty list throws No Cryptainers, but here that only produces the
            // generic error dialog.
            String cdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(
                    dfTable.getSelectedRow())).getID();

            CryptainerKey[] cks = parent.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(cdbid);
            if (null == cks || 0 == cks.length)
            {
                throw new BrilevelException("No Cryptainers");
            }

            theKeyTranslationWizard.setUpgradeMode(KeyTranslationWizard.UPGRADE_NONE);
            theKeyTranslationWizard.setCryptainerKeysAndDFIDForTranslation(cks,
                    theDFModel.getDFID(dfTable.getSelectedRow()),
                    parent.getKeyCatalog().getRecoveryTypeGivenCDBID(cdbid));

            theKeyTranslationWizard.setVisible(true);
            setEnabled(false);

        } catch (Exception e)
        {
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
            JOptionPane.showMessageDialog(this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    public void launch_Upgrade_KeyTranslate_WizardForSingleKey()
    {
        String ckid = null;
        String configdbid = null;
        CryptainerKey[] cks = null;
        
        try
        {
            // if you are in the data fort screen
            if (theDataFortScreen.isVisible())
            {
                DataFort df = parent.getCDBCatalog().getDataFortGivenID
                    (theDFModel.getDFID(dfTable.getSelectedRow()));
                if (dfcryptTable.isShowing())
                {
                    ckid = theDFCryptModel.getCKID(dfcryptTable.getSelectedRow());
                } else if (dfsancryptTable.isShowing())
                {
                    ckid = theDFSANCryptModel.getCKID(dfsancryptTable.getSelectedRow());
                } else if (dfiscsicryptTable.isShowing())
                {
                    ckid = theDFISCSICryptModel.getCKID(dfiscsicryptTable.getSelectedRow());
                } else if (dfpoolcryptTable.isShowing())
                {
                    ckid = theDFPoolCryptModel.getCKID(dfpoolcryptTable.getSelectedRow());
                }

                configdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID
                                        (theDFModel.getDFID(dfTable.getSelectedRow())).getID();

                cks = new CryptainerKey[1];
                cks[0] = parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID(ckid, configdbid);

                // The upgrade mode comes from the appliance type through getUpgradeMode, and the
                // recovery type from the selected key's own ID.
                theKeyTranslationWizard.setUpgradeMode(getUpgradeMode(df));
                theKeyTranslationWizard.setCryptainerKeysAndDFIDForTranslation(
                    cks, theDFModel.getDFID(dfTable.getSelectedRow()),
                    parent.getKeyCatalog().getRecoveryTypeGivenCKID(cks[0].getID()));

                theKeyTranslationWizard.setVisible(true);
                setEnabled(false);
            }
        } catch (Exception e)
        {
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
            JOptionPane.showMessageDialog(this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Maps the DataFort type to the upgrade mode of the Key Translation Wizard.
     */
    public int getUpgradeMode(DataFort df)
    {
        // NAS_1_6 maps to UPGRADE_16_TO_20. SAN_1_5, SAN_1_6, SAN_1_8 and NAS_2_0 map to
        // UPGRADE_16_TO_20S. NAS_3_0_DCC maps to UPGRADE_NAS3DCC_TO_NAS3DCCN. Every other type,
        // including NAS_3_0_DCCN and SAN_2_0, maps to UPGRADE_NONE.
        if (df.getType() == DataFort.NAS_1_6)
            return KeyTranslationWizard.UPGRADE_16_TO_20;
        else if (df.getType() == DataFort.SAN_1_6
            || df.getType() == DataFort.SAN_1_5
            || df.getType() == DataFort.SAN_1_8
            || df.getType() == DataFort.NAS_2_0)
            return KeyTranslationWizard.UPGRADE_16_TO_20S;
        else if (df.getType() == DataFort.NAS_3_0_DCC)
            return KeyTranslationWizard.UPGRADE_NAS3DCC_TO_NAS3DCCN;
        else
            return KeyTranslationWizard.UPGRADE_NONE;
    }

    /**
     * Launches the Key Upgrade and Translation Wizard for a DataFort Configuration Database.
     *
     */
    protected void launch_Upgrade_KeyTranslate_WizardForAllKeysInDF()
    {
        try
        {
            DataFort df = parent.getCDBCatalog().getDataFortGivenID
                (theDFModel.getDFID(dfTable.getSelectedRow()));

            String cdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(
                    dfTable.getSelectedRow())).getID();

            CryptainerKey[] cks = parent.getKeyCatalog().getAllCryptainerKeysGivenConfigDBID(cdbid);
            if (null == cks || 0 == cks.length)
            {
                throw new BrilevelException("No Cryptainers");
            }

            // Check for Nulls in the CK Array
            int count = cks.length;
            for (int i = 0; i < cks.length; i++)
            {
                if (null == cks[i]) 
                    count--;
            }
            
            
            CryptainerKey[] temp = new CryptainerKey[count];
            for (int i= 0, j=0; i< cks.length; i++)
            {
                if (null != cks[i]) 
                {
                    temp[j] = cks[i];
                    j++;
                }
            }
            
            cks = temp;
            
            // The recovery type is taken from the first remaining key. If every entry was null,
            // the array is empty, cks[0] throws ArrayIndexOutOfBoundsException and the generic
            // error dialog shows.
            theKeyTranslationWizard.setUpgradeMode(getUpgradeMode(df));
            theKeyTranslationWizard.setCryptainerKeysAndDFIDForTranslation(cks,
                                                    theDFModel.getDFID(dfTable.getSelectedRow()),
                                                    parent.getKeyCatalog().getRecoveryTypeGivenCKID(cks[0].getID()));

            theKeyTranslationWizard.setVisible(true);
            setEnabled(false);

        } catch (Exception e)
        {
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error reading Cryptainer Key information.", e); }
            JOptionPane.showMessageDialog(this, "Error reading Cryptainer Key information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    protected void deleteSelectedCryptainer()
	{
		try
		{
			// A hand-built option pane puts the buttons in the order Cancel, OK. getValue returns
			// the clicked option object, and only an identity match with options[1], OK, goes on;
			// closing the dialog also cancels.
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);

			Object[] options = {"Cancel", "OK"};
			optionPane.setOptions(options);

			optionPane.setMessage(
                "This information will be permanently deleted from the Brilevel Lifetime Key Management database. " +
                "Are you sure you want to continue?\n" +
                " \n" +
                "If this Cryptainer is active, " +
                "the next update of the LKM database from this DataFort will restore the deleted Cryptainer.\n" +
                "If this Cryptainer is from a cloned DataFort, " +
                "all cloned DataForts will also have this Cryptainer deleted.");

			// createDialog makes the dialog modal, so show blocks until the user answers. The
			// owner is a new Frame, not this window.
			JDialog dialog = optionPane.createDialog(new Frame(), TITLE_STRING);
			dialog.show();
			Object response = optionPane.getValue();

			if (response != options[1])
			{
				return;
			}

			String dfid = null;
			String ckid = null;
			String cdbid = null;
			
			dfid = theDFModel.getDFID(dfTable.getSelectedRow());
			DataFort df = parent.getCDBCatalog().getDataFortGivenID(dfid);
			// The ID is read back from the catalog record, so the delete uses that record's own
			// ID.
			dfid = df.getID();
	
			if (dfcryptTable.isShowing())
			{
				ckid = theDFCryptModel.getCKID(dfcryptTable.getSelectedRow());
			} else if (dfsancryptTable.isShowing())
			{
				ckid = theDFSANCryptModel.getCKID(dfsancryptTable.getSelectedRow());
			} else if (dfiscsicryptTable.isShowing())
            {
                ckid = theDFISCSICryptModel.getCKID(dfiscsicryptTable.getSelectedRow());
    	    } else if (dfpoolcryptTable.isShowing())
            {
                ckid = theDFPoolCryptModel.getCKID(dfpoolcryptTable.getSelectedRow());
            }

            cdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(theDFModel.getDFID(dfTable.getSelectedRow())).getID();
    
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The key is deleted for this appliance, this key ID and the latest backup together.
            // The tree and tables are then refreshed.
            parent.getKeyCatalog().deleteAllCryptainerKeyInfoFromLTKM(dfid, ckid, cdbid);

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            refreshTree();
        } catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "Error deleting Cryptainer information. Please try again.",
                    TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error deleting Cryptainer Key information.", e); }
        }
    }

	protected void deleteSelectedDataFort()
	{
        try
	    {
            // With YES_NO, showConfirmDialog returns 0 for Yes. Any other answer returns,
            // including closing the dialog, which gives -1.
            int choice =
                JOptionPane.showConfirmDialog(this,
                    "This information will be permanently deleted from the Brilevel Lifetime Key Management database. " +
                    "Are you sure you want to continue?\n" +
                    "If this Datafort appliance is still operational, remove the IP address of this machine from \n" +
                    "the LKM Settings page in the DataFort's WebUI to prevent it from being included in the LKM " +
                    "database again.",
					TITLE_STRING, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    
			if (0 != choice)
			{
			    return;
			}
	
			// The ID must be read before the header is selected, because valueChanged clears
			// dfTable's selection when the appliance header is chosen. If the appliance screen is
			// not visible, dfid stays null and null is passed to the catalog.
			String dfid = null;
			if (theDataFortScreen.isVisible())
			{
	            dfid = theDFModel.getDFID(dfTable.getSelectedRow());
            } 
			
			// Selecting the appliance header first switches to the plain appliance list, so no key
			// table still shows the appliance being removed.
			theTree.setSelectionPath(new TreePath(dataforts.getPath()));

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			parent.getKeyCatalog().deleteAllDataFortInfoFromLTKM(dfid);

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			refreshTree();
	    } catch (Exception e)
	    {
            JOptionPane.showMessageDialog(this, "Error deleting DataFort information. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error deleting Cryptainer Key information.", e); }
	    }
	}
	
	protected void setSelectedDataFortInactive()
	{
        try
	    {
			String dfid = null;
			if (theDataFortScreen.isVisible())
			{
		        dfid = theDFModel.getDFID(dfTable.getSelectedRow());
			}
            // Here too the ID is read before the header is selected. With OK_CANCEL, OK is 0 and
            // any other answer returns.
            int choice =
                JOptionPane.showConfirmDialog(this,
                    "If this DataFort appliance is still operational, remove the IP address of this machine from \n" +
                    "the LKM Settings page in the DataFort's WebUI to prevent it from being marked active again.",
                    TITLE_STRING,
                    JOptionPane.OK_CANCEL_OPTION);
                    
			if (0 != choice)
			{
			    return;
			}
		
			theTree.setSelectionPath(new TreePath(dataforts.getPath()));
			parent.getCDBCatalog().setDataFortInactive(dfid);
			refreshTree();
	    } catch (Exception e)
	    {
            JOptionPane.showMessageDialog(this, "Error modifying DataFort status. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error modifying Cryptainer Key information.", e); }
	    }
	}

    protected void setSelectedDataFortActive()
	{
        try
	    {
			// Asks for no confirmation, and keeps the same order of reading the ID before
			// selecting the header.
			String dfid = null;
			if (theDataFortScreen.isVisible())
			{
		        dfid = theDFModel.getDFID(dfTable.getSelectedRow());
			}
		
			theTree.setSelectionPath(new TreePath(dataforts.getPath()));
			parent.getCDBCatalog().setDataFortActive(dfid);
			refreshTree();
	    } catch (Exception e)
	    {
            JOptionPane.showMessageDialog(this, "Error modifying DataFort status. Please try again.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            if (!(e instanceof BrilevelException)) { getAuditor().log(Level.WARNING, "Error modifying Cryptainer Key information.", e); }
	    }
	}

	protected void saveDFConfigDB()
	{
		try
		{
			JFileChooser chooser = new JFileChooser();
			String dfid;
	
			// The target is the appliance selected in dfTable; its latest backup ID names the
			// stored file to copy.
			dfid = theDFModel.getDFID(dfTable.getSelectedRow());
			DataFort df = parent.getCDBCatalog().getDataFortGivenID(dfid);
	
			chooser.setFileFilter(new LTKMFileFilter(LTKMSystem.CDB_FILE_EXT));
			String configdbid = parent.getCDBCatalog().getLatestConfigDBBackupGivenDataFortID(dfid).getID();
			// The source file is tried in this order: configdbstore/<backup ID> with the database
			// extension, then <appliance ID> with the XML extension, then <appliance ID>db with
			// the database extension, then <backup ID> with the XML extension. The last name is
			// used even if it does not exist. The suggested save name is the appliance name with
			// the database extension, or with the XML extension when the first candidate is
			// missing.
			String sourceLoc = "configdbstore/" + configdbid + LTKMSystem.CDB_FILE_EXT;
			// fall back to the other names the stored database may have
				if (!new File(sourceLoc).exists())
			{
				chooser.setSelectedFile(new File(df.getName() + LTKMSystem.CDB_XML_FILE_EXT));
				sourceLoc = "configdbstore/" + dfid + LTKMSystem.CDB_XML_FILE_EXT;
						if (!new File(sourceLoc).exists())
				{
								sourceLoc = "configdbstore/" + dfid + "db" + LTKMSystem.CDB_FILE_EXT;
				}
						if (!new File(sourceLoc).exists())
				{
								sourceLoc = "configdbstore/" + configdbid + LTKMSystem.CDB_XML_FILE_EXT;
				}
			} else
			{
				chooser.setSelectedFile(new File(df.getName() + LTKMSystem.CDB_FILE_EXT));
			}
					
			// 0 is JFileChooser.APPROVE_OPTION; cancelling the chooser does nothing.
			if (0 == chooser.showSaveDialog(null))
			{
				String locationToSave = new String(chooser.getSelectedFile().getPath());
					if (new File(chooser.getSelectedFile().getPath()).exists())
				{
						// An existing target file is overwritten only after Yes, which is 0; any
						// other answer returns without copying.
						int choice =
						JOptionPane.showConfirmDialog(
						this,
						"A file with the speficied name already exists. Do you want to overwrite this file?",
						TITLE_STRING,
						JOptionPane.YES_NO_OPTION);
				
						if (0 != choice)
				{
							return;
						}
					}
					// Java evaluates arguments left to right, so the source is opened before the
					// target. If no candidate source exists, FileInputStream throws before the
					// target file is created or truncated, and the generic error dialog shows.
					copyStream(new FileInputStream(sourceLoc), new FileOutputStream(locationToSave));
					JOptionPane.showMessageDialog(this, "Configuration Database successfully saved.", TITLE_STRING, JOptionPane.INFORMATION_MESSAGE);
				}
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(
			this,
			"Either the Configuration Database is unavailable or some other error has occured.",
			TITLE_STRING,
			JOptionPane.ERROR_MESSAGE);
			if (!(e instanceof BrilevelException))
		{
				getAuditor().log(
				Level.WARNING,
				"Either the Configuration Database is unavailable or some other error has occured.",
				e);
			}
		}
	}

	protected void copyStream(InputStream in, OutputStream out)
	 throws IOException
	{
		// Copies in 1 MiB (1,048,576-byte) chunks until read returns -1, writing exactly the
		// number of bytes read each time. A read of zero bytes writes nothing and the loop
		// continues. After a normal finish both streams are closed, so callers must not reuse
		// them.
		byte[] buffer = new byte[1024 * 1024];
		int offset = 0;
		int totalBytes = 0;
	
		int len;
		while ((len = in.read(buffer, 0, buffer.length)) >= 0)
		{
			out.write(buffer, 0, len);
			offset += len;
		}
	
		in.close();
		out.close();
	}

	public void refreshTree()
	{
		// Only the appliance subtree is rebuilt. Recovery cards and key archives are refreshed in
		// their table models only, which matches buildTheTree giving those headers no children.
		refreshTreeDataForts();
		refreshTreeRecoveryCards();
		refreshTreeKeyArchives();
	}

  	public void refreshTreeDataForts()
	{
		DefaultTreeModel model = (DefaultTreeModel)
			theTree.getModel();
		// Saves whether the appliance header was expanded and which appliance path was selected,
		// because removing and reinserting the header loses both.
		boolean doWeExpand =
			(theTree.isExpanded(new TreePath(dataforts.getPath())));
		String selectedName = new String("");
		TreePath path = theTree.getSelectionPath();
		LinkedList extra = new LinkedList();
		int pathcount = (path != null) ? path.getPathCount() : 0;
		// For a selection three or more levels deep under the appliance header, the appliance name
		// and the user objects of the deeper nodes, the component labels, are saved. The later
		// match is by name, so when two appliances share a name the first one is selected again.
		if ((path != null) &&
		     (pathcount >= 3) &&
		     ((((String)
		      ((DefaultMutableTreeNode)
	          path.getPathComponent(1))
		      .getUserObject()).equals(DF_HEADER_STRING))))
		{
			selectedName =
				new String(((DataFort)
							((DefaultMutableTreeNode)
							 path.getPathComponent(2))
							.getUserObject()).getName());
			for (int i = 3; i < pathcount; i++)
			{
				DefaultMutableTreeNode n =
					(DefaultMutableTreeNode)path.getPathComponent(i);
				extra.add(n.getUserObject());
			}
		}
		// The header node is replaced rather than emptied. The old node is removed through the
		// model so the tree is notified, and a new node is filled by addDataForts and inserted at
		// DF_TREE_INDEX 0, its place from buildTheTree. The dataforts field now points at the new
		// node, which valueChanged's identity tests depend on.
		model.removeNodeFromParent(dataforts);
		dataforts = new DefaultMutableTreeNode(DF_HEADER_STRING);
		addDataForts(dataforts);
		model.insertNodeInto(dataforts, top, DF_TREE_INDEX);

		theTree.revalidate();

    	try
	    {
			// If the appliance table cannot be reloaded, an error shows and neither the expansion
			// nor the selection is restored.
			theDFModel.setModelData(parent.getCDBCatalog().getAllDataForts());
	    } catch (Exception e)
	    {
        	JOptionPane.showMessageDialog(this, "Error reading DataFort information from the database.", TITLE_STRING, JOptionPane.ERROR_MESSAGE);
	    	return;
	    }

		if (doWeExpand)
		{
			// Expanding a header that has no children would show nothing, so it is skipped.
			if (dataforts.getChildCount() > 0)
			{
				theTree.expandPath(new TreePath(dataforts.getPath()));
			}
		}

		// reselect the previously selected DataFort and its sub nodes
		for (int i = 0; i < dataforts.getChildCount(); i++)
		{
			// From the appliance node whose name matches, walks down the saved labels, extending
			// the path with each child whose user object equals the next label. For example, a
			// saved selection of header, fort1, NAS component becomes the new fort1 node plus its
			// NAS child. A label with no matching child is skipped, and the walk continues from
			// the same node.
			if (((DataFort)
				 ((DefaultMutableTreeNode)dataforts.getChildAt(i)).
				 getUserObject()).getName().equals(selectedName))
			{
				TreePath p =
					new TreePath(((DefaultMutableTreeNode)
						dataforts.getChildAt(i)).getPath());
				TreeNode[] ns = ((DefaultMutableTreeNode)
					dataforts.getChildAt(i)).getPath();
				TreeNode last = ns[ns.length-1];
				Iterator k = extra.iterator();
				while (k.hasNext())
				{
					String nodename = (String)k.next();
					for (int l = 0; l < last.getChildCount(); l++)
					{
						DefaultMutableTreeNode kid = (DefaultMutableTreeNode)last.getChildAt(l);
						if (nodename.equals((String)kid.getUserObject()))
						{
							p = p.pathByAddingChild(kid);
							last = kid;
							break;
						}
					}
				}
				// Setting the rebuilt path, which is made of new node objects, fires valueChanged.
				// That reloads the key table for the reselected appliance or component.
				theTree.setSelectionPath(p);
				break;
			}
		}
	}

	public void refreshSelectedDataFort()
	{
		// Clearing the selection and setting the same path again makes the path count as newly
		// selected, so valueChanged reloads the selected appliance's tables.
		TreePath path = theTree.getSelectionPath();
		theTree.setSelectionPath(null);
		theTree.setSelectionPath(path);
	}

	public void refreshTreeKeyArchives()
	{
    	try
	    {
			// Only the table model is reloaded. If reading the catalog fails, an error shows and
			// the model keeps its earlier rows.
			theKAModel.setModelData(parent.getKeyCatalog().getAllKeyArchives());
	    } catch (Exception e)
	    {
        	JOptionPane.showMessageDialog(this,
			  "Error reading DataFort information for the Database.",
			  TITLE_STRING, JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
	}

	public void refreshTreeRecoveryCards()
	{
    	try
	    {
			// Reloads only the recovery-card table model, with the same failure handling as
			// refreshTreeKeyArchives.
			theRCModel.setModelData(parent.getKeyCatalog().getAllRecoveryCards());
	    } catch (Exception e)
	    {
        	JOptionPane.showMessageDialog(this,
			  "Error reading DataFort information for the Database.",
			  TITLE_STRING, JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
	}

	/**
	 * Both action-menu hooks have empty bodies, so calling them changes nothing.
	 */
	public void setMenuItemsForActionMenu(JComponent[] comps)
	{
	}

	public void resetMenuItemsForActionMenu()
	{
	}

	/**
	 * theDFModel maps dfTable rows to appliance IDs. Every action on the selected appliance goes
	 * through getDFID with dfTable's selected row.
	 */
	public DataFortTableModel theDFModel;
	public CryptainerTableModel theDFCryptModel;
	public SANCryptainerTableModel theDFSANCryptModel;
	public ISCSICryptainerTableModel theDFISCSICryptModel;
    public PoolCryptainerTableModel theDFPoolCryptModel;
	public ConfigDBTableModel theCDBModel;
	
	public BrilevelJTable cdbTable;

	private KeyArchiveTableModel theKAModel;
	private RecoveryCardTableModel theRCModel;
	private ToolsTableModel theToolsModel;
	
	private BrilevelJTable rcTable;
	private BrilevelJTable kaTable;
	private BrilevelJTable cryptTable;
	protected BrilevelJTable cdbcryptTable;
	protected BrilevelJTable dfcryptTable;
protected BrilevelJTable dfsancryptTable;
protected BrilevelJTable dfiscsicryptTable;
protected BrilevelJTable dfpoolcryptTable;
	protected BrilevelJTable toolsTable;
	/**
	 * dfTable's selected row is the shared record of the current appliance. valueChanged sets it
	 * from the tree, and the launch, delete and save methods read it.
	 */
	public BrilevelJTable dfTable;
	public BrilevelJScrollPane dfcryptTablePane;
	public BrilevelJScrollPane dfsancryptTablePane;
	public BrilevelJScrollPane dfiscsicryptTablePane;
	public BrilevelJScrollPane dfpoolcryptTablePane;
	public BrilevelJScrollPane cdbcryptTablePane;
	public BrilevelJScrollPane dfTablePane;
	public BrilevelJScrollPane cdbTablePane;
	public BrilevelLTKMPanel theDataFortScreen;
	public BrilevelLTKMPanel theConfigDBScreen;
	private BrilevelLTKMPanel theRecoveryCardScreen;
	private BrilevelLTKMPanel theKeyArchiveScreen;
	public BrilevelLTKMPanel theToolsScreen;
	public BrilevelLTKMPanel theSplashScreen;
	
	public ToolsInstructionsPanel theToolsInstructions;

	protected ConfigDBLoaderWizard theCDBLoaderWiz;
	protected ConfigDBConfigureWizard theCDBConfigureWiz;
	protected CryptainerKeyFileWizard theCryptKeyGenWiz;
protected SecureCryptainerKeyExportWizard theSecureCryptKeyGenWiz;
	protected MasterKeyArchiveWizard theMasterKeyArchiveGenWiz;
	protected FileDiagnosisTool theFileDiag;
	protected RecoveryCardReportWizard theRCReportWiz;
	protected ExportDBWizard theExportDBWizard;
	protected ImportDBWizard theImportDBWizard;
	protected DataFortPropertiesDisplayWizard theDFPropertiesWizard;
	protected SWRecoveryWizard theSWRecoveryWizard;
	protected KeyTranslationWizard theKeyTranslationWizard;

    /**
     * The parent system object supplies the catalogs, the import manager, the auditor and the
     * database manager that every screen and action uses.
     */
    protected LTKMSystem parent;

    private Container theContentPane;
    private BrilevelLTKMPanel theEnclosingPanel;
    private BrilevelLTKMPanel theLeft;
    private BrilevelLTKMPanel theRight;
    private JMenuBar theMenuBar;
    public JTree theTree;

	private PopupProcessor thePopupProcessor;

    /**
     * The header labels are also compared by text, in the renderer and in refreshTreeDataForts.
     * Changing one changes which nodes get icons and which selections are restored.
     */
    protected static final String TREE_HEADER_STRING = new String("LKM");
	protected static final String DF_HEADER_STRING = new String("DataFort Appliances");
	protected static final String CDB_HEADER_STRING = new String("Configuration Databases");
	protected static final String TOOLS_HEADER_STRING = new String("Tools");
    protected static final String RC_HEADER_STRING = new String("Recovery Cards");
    protected static final String KA_HEADER_STRING = new String("Recovery Key Archives");

    public final static String VERSION_QUOTE_STR = "Version: 2.5";
    /**
     * The constructor replaces this value when conf/build.ver has a first line.
     */
    public static String BUILD_QUOTE_STR = "Build: LKM25";

	protected static final String VERSION_QUOTE = new String(VERSION_QUOTE_STR);
    /**
     * BUILD_QUOTE and ABOUT_LTKM_STRING are computed once, when the class is initialised, from the
     * value BUILD_QUOTE_STR has at that moment.
     */
    protected static final String BUILD_QUOTE = new String(BUILD_QUOTE_STR);
	protected static final String ABOUT_LTKM_STRING =
		new String("Brilevel Lifetime Key Management\n\n" +
		   	LTKMUI.VERSION_QUOTE + "\n" + LTKMUI.BUILD_QUOTE);

	public static final String TITLE_STRING = new String("Brilevel Lifetime Key Management");

	/**
	 * The positions of the headers under the root as built by buildTheTree: appliances 0, recovery
	 * cards 1, key archives 2, tools 3.
	 */
	private int DF_TREE_INDEX = 0;
	private int CDB_TREE_INDEX = -1;
    private int RC_TREE_INDEX = 1;
	private int KA_TREE_INDEX = 2;
	private int TOOLS_TREE_INDEX = 3;
	
	/**
	 * 775 is LEFT_WIDTH 225 plus RIGHT_WIDTH 550. All right-hand screens use 550 by 450.
	 */
	protected static final int UI_TOTAL_WIDTH = 775;
	public static final int UI_TOTAL_HEIGTH = 450;
	public static final int LEFT_WIDTH = 225;
	public static final int RIGHT_WIDTH = 550;

/**
 * Offsets in pixels from the frame's top-left corner, used to place most wizards when they are
 * launched.
 */
public static final int WIZARD_LEFT_OFFSET = 200;
public static final int WIZARD_TOP_OFFSET = 110;
public static final int NUM_OF_TABLE_ENTRIES_PER_PAGE = 23;
}
