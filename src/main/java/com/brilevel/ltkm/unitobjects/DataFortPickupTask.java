/*
 * TimerTask that, each time a java.util.Timer runs it, loads the configuration database at
 * dblocation through the shared ConfigDBCruncher, stores it, processes it and then refreshes the
 * UI tree. The interval is only kept for callers, because the task does no scheduling itself.
 */
package com.brilevel.ltkm.unitobjects;

import com.brilevel.ltkm.ConfigDBCruncher;
import com.brilevel.ltkm.LTKMSystem;

import java.util.TimerTask;

import javax.swing.JOptionPane;

public class DataFortPickupTask extends TimerTask {
	
	public DataFortPickupTask( String dfid, long interval, String dblocation, LTKMSystem sys )
	{
		this.dfid = dfid;
		this.interval = interval;
		this.dblocation = dblocation;
		this.theSys = sys;
	}
	
	public void run() {
		ConfigDBCruncher cruncher = theSys.getCDBCruncher();
		
		try {
			
			// Locking the shared cruncher makes load, store and process run as one unit. Other
			// code that synchronizes on the same cruncher cannot interleave with them.
			synchronized( cruncher ) 
			{
				cruncher.loadConfigDB( dblocation, "tmp2", theSys.getAuditor() );
				cruncher.storeConfigDB();
				cruncher.processConfigDB();
				
				// The tree is refreshed only after all three cruncher steps return without
				// throwing.
				theSys.getUI().refreshTree();
			}
		} catch( Exception e ) {
			// Any exception skips the remaining steps and shows a modal dialog with no parent.
			// This runs on the timer thread, not the Swing event thread.
			JOptionPane.showMessageDialog( null, "Error loading and processing Configuration Database. Please try again." );
		}
	}
	
	public String getDataFortID() { return this.dfid; }
	public long getInterval() { return this.interval; }
	public String getLocation() { return this.dblocation; }
	
	/**
	 * A java.util.Timer fixes the period when the task is scheduled, so changing this value does
	 * not reschedule the task.
	 */
	public void setInterval( long interval ) { this.interval = interval; }
	
	private String dfid;
	private long interval;
	private String dblocation;
	private LTKMSystem theSys;
}
