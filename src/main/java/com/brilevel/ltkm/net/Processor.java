package com.brilevel.ltkm.net;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.LTKMSystem;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Handles one accepted connection. Throwing SkipCloseException tells the caller not to close the
 * socket.
 */
public interface Processor
{
	/*
	Process a connection.
	socket is non-null.
	*/	
	void run( LTKMSystem app, Logger logger, Socket sock )
			 throws IOException, MalformedRequest, SkipCloseException, BrilevelException;

	/**
	 * Carries the request text, which may be null.
	 */
	class MalformedRequest extends Exception 
	{ 
		MalformedRequest( String message ){ super( message ); }
	}

	/**
	Signals that the processor has taken charge of closing the socket.
	*/
	class SkipCloseException extends Exception { }
}
