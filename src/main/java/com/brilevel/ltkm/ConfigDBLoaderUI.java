/*
 * Panel with a path field, a Browse button and an OK button. Browse fills the field from a file
 * chooser, and OK loads the configuration database at that path through the LTKM system's CDB
 * cruncher, reporting any failure in a dialog.
 */
package com.brilevel.ltkm;

import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelLTKMPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ConfigDBLoaderUI extends BrilevelLTKMPanel {
	/**
	 * Last path submitted with OK; only the OK handler sets it.
	 */
	private String configdbpath;
	private LTKMUI parent;
	public ConfigDBLoaderUI(LTKMUI ui){
		parent=ui;
		BrilevelJPanel configDBLocation = new BrilevelJPanel();
		
		final BrilevelJTextField configDBTextField = new BrilevelJTextField();
		BrilevelJButton configDBSubmit = new BrilevelJButton("OK");
		BrilevelJButton configDBBrowse = new BrilevelJButton("Browse");
                        configDBLocation.add(configDBTextField);
                        configDBLocation.add(configDBSubmit);
                        configDBLocation.add(configDBBrowse);
		add(configDBLocation);
		configDBBrowse.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					final JFileChooser chooser = new JFileChooser();
                                	// Only fills the text field; nothing is loaded until OK is
                                	// pressed.
                                	if ( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null) ) {
                                        	configDBTextField.setText(chooser.getSelectedFile().getPath());
                                	}				 
				
			}
				});
		configDBSubmit.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					configdbpath=new String(configDBTextField.getText());
					try{
					parent.getLTKMSystem().getCDBCruncher().loadConfigDB(configdbpath,"tmp",
					parent.getLTKMSystem().getAuditor());
					} catch (Exception f){
							JOptionPane.showMessageDialog(null,"Error loading Configuration Database. Please try again.");
							}
				}
						 });
	}
}
