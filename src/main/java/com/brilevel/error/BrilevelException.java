/*
 * Unchecked exception that reports itself when built: each public constructor passes a level, a
 * message and a cause to one private helper, which logs them through the shared auditor, or prints
 * to standard error while none is set.
 */
package com.brilevel.error;

import com.brilevel.ltkm.Auditor;

import java.util.logging.Level;

@SuppressWarnings("serial")
public class BrilevelException 
	extends RuntimeException {
	private BrilevelException() { }

	public BrilevelException(String message) {
		super(message);
		// With no separate cause, the exception itself is handed on as the throwable to log.
		constructor(Level.WARNING, message, this);
	}
	
	public BrilevelException(Throwable t) {
		super(t);
		constructor(Level.WARNING, t.getMessage(), t);
	}
	
	public BrilevelException(String message, Throwable t) {
		super(message + ", " + t.getLocalizedMessage(), t);
		constructor(Level.WARNING, message + ", " + t.getLocalizedMessage(), t);
	}
    
	public BrilevelException(Level l, String message, Throwable t) {
		super(message + ", " + t.getLocalizedMessage(), t);
		constructor(l, message + ", " + t.getLocalizedMessage(), t);
	}

  
	public static void setAuditor(Auditor a) {
		auditor = a;
	}
    
	private void constructor(Level l, String message, Throwable t) {
		if (auditor != null) {
			auditor.log(l, message, t);
		}
		else {
			System.err.println(t.getLocalizedMessage());
			t.printStackTrace();
		}
	}
	
	private static Auditor auditor = null;

	// more common errors
	public static String UNKNOWN_DB_ERROR = "Unknown ConfigDB Type";
}
