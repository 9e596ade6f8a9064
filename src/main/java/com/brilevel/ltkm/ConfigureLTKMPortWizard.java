/*
 * Builds a fixed-size Swing dialog for changing the base port of the Brilevel Lifetime Key
 * Management service. The frame is built hidden, and displayCurrentPortValue fills the field from
 * the config catalog reached through theUI.parent. Done parses the field, saves it with
 * setBasePort, restarts the Windows service with net stop and net start, then exits the JVM.
 * Closing the window or pressing Cancel re-enables theUI and only hides the frame, so the same
 * instance can be shown again.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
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
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;

public class ConfigureLTKMPortWizard extends BrilevelJFrame{

	//Sub panel containers
	private BrilevelWizardWindowPanel wincloser;
	
	//TextArea
	private BrilevelJTextArea instrText;
	/**
	 * Written by displayCurrentPortValue and parsed by the Done handler; Cancel and close do not
	 * clear it, so a typed value stays until it is refilled.
	 */
	private BrilevelJTextField txtPort;

	/**
	 * theUI is not used during construction; the handlers read it only when they fire.
	 */
	public ConfigureLTKMPortWizard(LTKMUI ui){
		super(LTKMUI.TITLE_STRING);
		theUI=ui;
		
		this.addWindowListener(
			new WindowAdapter(){
				// Hides rather than disposes, handing control back to theUI by re-enabling it.
				public void windowClosing(WindowEvent e){
					theUI.setEnabled(true);
					ConfigureLTKMPortWizard.this.setVisible(false);
				}
			}
		);

		//Set up the UI parts.
		buildAndAttachUI();
		// pack takes its size from the preferred sizes set in buildAndAttachUI, so it must come
		// after that call.
		this.pack();
		this.setResizable(false);
	}
	
	//Initialize the UI components.
	public void buildAndAttachUI(){
		wincloser= new BrilevelWizardWindowPanel();
		wincloser.setLayout(new BoxLayout(wincloser,BoxLayout.Y_AXIS));
		wincloser.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJPanel raisedEnclosedPanel= new BrilevelJPanel();
		raisedEnclosedPanel.setLayout(new BoxLayout(raisedEnclosedPanel,BoxLayout.Y_AXIS));
		raisedEnclosedPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		// 370 by 190 pixels (DCR_PANEL_HEIGTH 215 minus 25), leaving room for the 38-pixel button
		// row below.
		raisedEnclosedPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-25));
		raisedEnclosedPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_PANEL_HEIGTH-25));
		raisedEnclosedPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

			instrText= new BrilevelJTextArea();
			instrText.setBackground(BrilevelDefines.DCR_BACKGROUND);
			// With a base port of 5000 the text tells the user that 5000, 5001 and 5002 are used.
			instrText.setText("\n  Brilevel Lifetime Key Management requires three ports to\n  communicate with DataFort Appliances.\n\n  Specify a port number in the box below. The LKM  will\n  use the port specified and the next two ports (port + 1, port +2).   ");
			raisedEnclosedPanel.add(instrText);
	
			BrilevelJPanel middlePanel= new BrilevelJPanel();
			middlePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
			middlePanel.setLayout(new BoxLayout(middlePanel,BoxLayout.X_AXIS));
			middlePanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT+10));
			middlePanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,DCR_TEXT_HEIGHT+10));
	
				BrilevelJLabel lblText= new BrilevelJLabel();
				lblText.setText("                     Enter  port:        ");
				
				
				txtPort=new BrilevelJTextField();
				txtPort.setPreferredSize(new Dimension(100,DCR_TEXT_HEIGHT));
				txtPort.setMaximumSize(new Dimension(100,DCR_TEXT_HEIGHT));
							
				BrilevelJPanel spaceTaker1= new BrilevelJPanel();
				spaceTaker1.setBackground(BrilevelDefines.DCR_BACKGROUND);
				spaceTaker1.setPreferredSize(new Dimension(10,DCR_TEXT_HEIGHT+10));
				spaceTaker1.setMaximumSize(new Dimension(10,DCR_TEXT_HEIGHT+10));								
				
				middlePanel.add(lblText);
				middlePanel.add(txtPort);
				middlePanel.add(spaceTaker1);
			raisedEnclosedPanel.add(middlePanel);
			
		BrilevelJPanel theFinBottomPanel= new BrilevelJPanel();
		theFinBottomPanel.setLayout(new BoxLayout(theFinBottomPanel,BoxLayout.X_AXIS));
		theFinBottomPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,38));
		theFinBottomPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH,38));
		theFinBottomPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH,38));
		theFinBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
			BrilevelJButton theNext= new BrilevelJButton("Done");
			theNext.addActionListener(
				new ActionListener(){
					// parseInt throws NumberFormatException for empty or non-numeric text, and a
					// false from setBasePort becomes a BrilevelException; either goes to the catch
					// before any restart.
					public void actionPerformed(ActionEvent e){
						try{
							int port=Integer.parseInt(txtPort.getText());
							if (false == theUI.parent.getConfigCatalog().setBasePort(port))
								throw new BrilevelException("The base port could not be saved.");
							JOptionPane.showMessageDialog(null,"The Brilevel Lifetime Key Management Service will now be restarted on the new port.\nIf an error is encountered restart the service from the 'Administrative Tools->Services' panel.\n",LTKMUI.TITLE_STRING,JOptionPane.INFORMATION_MESSAGE);
							// waitFor blocks the event thread until net stop ends, and the
							// five-second sleep gives the service time to stop before net start;
							// the UI is frozen throughout.
							Runtime.getRuntime().exec("cmd /c net stop "+LTKMService.LTKM_WINDOWS_SERVICE_NAME).waitFor();
							Thread.sleep(5000);//let it stop before starting
							Runtime.getRuntime().exec("cmd /c net start "+LTKMService.LTKM_WINDOWS_SERVICE_NAME).waitFor();
							setVisible(false);
							// The JVM exits here, so on success nothing after the try block runs.
							System.exit(0);
						}
						catch(Exception f){
							// Any failure, including exec or sleep errors, shows the same
							// invalid-port message; only non-BrilevelException causes are logged,
							// and return keeps the wizard open without re-enabling theUI.
							if(!(f instanceof BrilevelException)){
								theUI.getAuditor().log(Level.WARNING,"An invalid number has been set as the base port.",f);
							}
							JOptionPane.showMessageDialog(null,"An invalid number has been set as the base port. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.ERROR_MESSAGE);
							return;
						}
						theUI.setEnabled(true);
					}
				}
			);

			BrilevelJButton theExit= new BrilevelJButton("Cancel");
			theExit.addActionListener(
				new ActionListener(){
							// Same effect as closing the window: theUI is re-enabled, the frame is
							// only hidden, and the typed port is kept.
							public void actionPerformed(ActionEvent e){
								theUI.setEnabled(true);
								setVisible(false);
							}
				}
			);

			BrilevelJPanel filler0= new BrilevelJPanel();
			filler0.setPreferredSize(new Dimension(DCR_PANEL_WIDTH,10));
			filler0.setBackground(BrilevelDefines.DCR_BACKGROUND);
			
			BrilevelJPanel filler1= new BrilevelJPanel();
			filler1.setPreferredSize(new Dimension(10,10));
			filler1.setBackground(BrilevelDefines.DCR_BACKGROUND);
													
			theFinBottomPanel.add(filler0);
			theFinBottomPanel.add(theExit);
			theFinBottomPanel.add(filler1);
			theFinBottomPanel.add(theNext);
			
		wincloser.add(raisedEnclosedPanel);
		wincloser.add(theFinBottomPanel);

		this.getContentPane().add(wincloser);
		this.setVisible(false);
	}

	/**
	 * The constructor leaves the field empty, so this is what shows the stored port. On failure
	 * the field is left unchanged, and only non-BrilevelException errors are logged.
	 */
	public void displayCurrentPortValue(){
		try{
			int port=theUI.parent.getConfigCatalog().getBasePort();
			txtPort.setText(Integer.toString(port));
		}
		catch(Exception e){
			if(!(e instanceof BrilevelException)){
				theUI.getAuditor().log(Level.WARNING,"Either the Configuration Database is unavailable or some other error has occured.",e);
			}
		}
	}
	
	public static void main(String args[]){
		ConfigureLTKMPortWizard t= new ConfigureLTKMPortWizard(null);
		t.setVisible(true);
	}

	
	//Instance variables				
	LTKMUI theUI;
	
	//Constants
	public static final int DCR_PANEL_WIDTH=370;//370
	public static final int DCR_PANEL_HEIGTH=215;
	/**
	 * Height of the port field; the row holding it is this plus 10.
	 */
	public static final int DCR_TEXT_HEIGHT=20;
}
