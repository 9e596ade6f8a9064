package com.brilevel.ltkm.net;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.LTKMSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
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
 
	public void run( LTKMSystem app, Logger logger, Socket sock )
			throws IOException, BrilevelException, MalformedRequest
	{
		/* Process command */
		String request = null;
		byte[] queryInBytes = new byte[MAX_DF_QUERY_LENGTH];
		sock.getInputStream().read( queryInBytes, 0, MAX_DF_QUERY_LENGTH );
		request = (new String( queryInBytes )).trim();
		logger.info( "command received: " + request );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
        try 
		{
			if (DataFortQueryProcessor.isPingRequest( request ) )
				DataFortQueryProcessor.acknowledge( sock.getOutputStream(), os );
			else
			{
				String command = null;
				int res = app.getCmdProcessor().execCommand( request, command );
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
           sock.getOutputStream().write( this.LKM_CMD_RESULT_ERROR.getBytes() );
		   os.write( this.LKM_CMD_RESULT_ERROR.getBytes() );
		   logger.info( "ERROR: response sent:" + os.toString() );
		   throw new MalformedRequest( request );
        }
	}
	
	public String LKM_CMD_RESULT_ERROR = "ERROR";
	public String LKM_CMD_RESULT_OK = "OK";
}
