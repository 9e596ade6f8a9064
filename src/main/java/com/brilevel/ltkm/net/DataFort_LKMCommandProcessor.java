/*
 * Handles one command connection. It reads raw bytes until the peer falls silent for 500 ms,
 * closes, or fills a 10000-byte buffer. A ping is answered with the shared ACK; any other text
 * goes to the application's command processor, with "OK" sent back for result 0 and "ERROR"
 * otherwise. Every reply is also copied into a byte buffer for logging, and any exception sends
 * "ERROR" and raises MalformedRequest.
 */
package com.brilevel.ltkm.net;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.LTKMSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

public class DataFort_LKMCommandProcessor implements Processor
{	
		static class QPException extends Exception
	{
		private final DataFort_LKMCommandProcessor owner;
		QPException( DataFort_LKMCommandProcessor owner, String message )
		{
			super( message );
			this.owner = owner;
		}
	};
	
	private static final int MAX_DF_QUERY_LENGTH = 10000;
	/** ms of silence after which a command counts as complete */
	private static final int COMMAND_GAP = 500;
 
	public void run( LTKMSystem app, Logger logger, Socket sock )
			throws IOException, BrilevelException, MalformedRequest
	{
		/* Process command */
		String request = null;
		byte[] queryInBytes = new byte[MAX_DF_QUERY_LENGTH];
		/* The DataFort sends one command and then waits for the answer without closing,
		   so the command is in once the peer falls silent, closes or fills the buffer. */
		InputStream in = sock.getInputStream();
		// This first read has no timeout yet, so it waits for the peer's first bytes. It returns
		// -1 if the peer closes without sending anything.
		int len = in.read( queryInBytes, 0, MAX_DF_QUERY_LENGTH ), n;
		// The gap timeout is set only after the first read, so it limits the pauses between chunks
		// and not the wait for the command to start.
		sock.setSoTimeout( COMMAND_GAP );
		try
		{
			// For example, if 120 bytes arrive and then 500 ms pass in silence, the read throws
			// SocketTimeoutException, the empty catch ends the loop, and len stays 120.
			while (len > 0 && len < MAX_DF_QUERY_LENGTH && (n = in.read( queryInBytes, len, MAX_DF_QUERY_LENGTH - len )) > 0)
				len += n;
		}
		catch (SocketTimeoutException e) { }
		// Math.max turns a len of -1 into an empty string; the bytes are decoded with the platform
		// default charset.
		request = (new String( queryInBytes, 0, Math.max( len, 0 ) )).trim();
		logger.info( "command received: " + request );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
        try 
		{
			if (DataFortQueryProcessor.isPingRequest( request ) )
				DataFortQueryProcessor.acknowledge( sock.getOutputStream(), os );
			else
			{
				String response = null;
				int res = app.getCmdProcessor().execCommand( request, response );
				if (res == 0)
				{
					sock.getOutputStream().write( this.LKM_CMD_RESULT_OK.getBytes() );
					os.write( this.LKM_CMD_RESULT_OK.getBytes() );
				}
				else
				{
					sock.getOutputStream().write( this.LKM_CMD_RESULT_ERROR.getBytes() );
					os.write( this.LKM_CMD_RESULT_ERROR.getBytes() );
				}
			}
			logger.info( "response sent:" + os.toString() );
        }
        catch (Exception e) 
		{
           // The reply is "ERROR" even if part of another reply was already written, and
           // MalformedRequest is then raised to the caller.
           sock.getOutputStream().write( this.LKM_CMD_RESULT_ERROR.getBytes() );
		   os.write( this.LKM_CMD_RESULT_ERROR.getBytes() );
		   logger.info( "ERROR: response sent:" + os.toString() );
		   throw new MalformedRequest( request );
        }
	}
	
	/**
	 * These reply texts are sent with no terminator or newline.
	 */
	public String LKM_CMD_RESULT_ERROR = "ERROR";
	public String LKM_CMD_RESULT_OK = "OK";
}
