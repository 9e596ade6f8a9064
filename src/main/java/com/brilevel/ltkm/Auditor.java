/*
 * Logger that appends records to a file and echoes them to the console at all levels; the
 * one-argument constructor also installs itself as the auditor that every BrilevelException logs
 * through, while the two-argument one does not.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Auditor extends Logger {
	public Auditor(LTKMSystem app) throws BrilevelException {
		this(app, Auditor.DEFAULT_FILENAME);
		// Registration comes only after setup succeeds, so an init failure is reported by any
		// earlier auditor or by standard error, never by this one.
		BrilevelException.setAuditor(this);
	}
	
	public Auditor(LTKMSystem app, String filename) throws BrilevelException {
		super("com.brilevel.ltkm", null);

		m_app = app;
		try {
	    	FileHandler fh = new FileHandler(filename, true);
	        addHandler(fh);
	        setLevel(Level.ALL);

	        fh.setFormatter(new SimpleFormatter());
	        
	        /*
	         * Add handler to output to screen as well
	         */
	        ConsoleHandler handler = new ConsoleHandler();
	        addHandler(handler);
	        info("LKM Logger initialized.");
		} catch (Exception e) {
			throw new BrilevelException("Auditor init error\n", e);
		}
	}

	public void log(String msg) {
    	log(Level.INFO, msg);
	}
	
	public static String DEFAULT_FILENAME = new String("LKM.log");
	private LTKMSystem m_app;
}
