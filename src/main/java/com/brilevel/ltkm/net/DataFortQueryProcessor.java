/*
 * Serves one DataFort connection: it reads a UTF-8 request up to a trailing "</Brilevel>" or end
 * of stream, picks the handling from the request's leading text, and writes one XML reply. An
 * empty or ping request gets the ACK document. A DB export request starts a store process. A key
 * backup request builds an insert process that runs only after the reply is flushed and both
 * streams are closed. Any other request is parsed as a key query and answered with a version 1 or
 * version 2 key response built from the key catalog. If anything is thrown, an empty version 2
 * response is sent and MalformedRequest is raised.
 */
package com.brilevel.ltkm.net;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.LTKMSystem;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.KeyQueryReturnObject;
import com.brilevel.ltkm.unitobjects.LTKMQuery;
import com.brilevel.ltkm.unitobjects.LTKMResponse;
import com.brilevel.ltkm.unitobjects.LTKMResponseV2;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.xml.LKMDBBackupResponseDOM;
import com.brilevel.ltkm.xml.LKMDBBackup_InsertXMLProcess;
import com.brilevel.ltkm.xml.LKMDBBackup_StoreProcess;
import com.brilevel.ltkm.xml.LTKMQueryDOM;
import com.brilevel.ltkm.xml.LTKMResponseDOM;
import com.brilevel.ltkm.xml.LTKMResponseV2DOM;
import com.brilevel.xml.DOMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DataFortQueryProcessor implements Processor
{
	static class QPException extends Exception
	{
		private final DataFortQueryProcessor owner;
		QPException( DataFortQueryProcessor owner, String message )
		{
			super( message );
			this.owner = owner;
		}
	};


	/**
	 * Both are matched as exact string prefixes, so a request that differs in whitespace, quoting
	 * or attribute order is not taken for a ping or an ack.
	 */
	public static final String PING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><LKMQuery version=\"2\"><Ping /></LKMQuery></Brilevel>";
	public static final String ACK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><LKMQuery version=\"2\"><Ack /></LKMQuery></Brilevel>";

	public void run( LTKMSystem app, Logger logger, Socket sock )
			throws IOException, BrilevelException, MalformedRequest
	{
		/* Process query */
		boolean kWriteRequestsResultsToFile = false;

		// Turns off Nagle's algorithm so the short XML reply is sent at once instead of being held
		// back to join later writes.
		sock.setTcpNoDelay( true );

		InputStream is = new BufferedInputStream( sock.getInputStream() );
		OutputStream os = new BufferedOutputStream( sock.getOutputStream() );

		String request = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		Date startTime = new Date();
		LKMDBBackup_InsertXMLProcess insertProcess = null;

		try
		{
			logger.info( "*****" + sock.getInetAddress().getHostAddress() + ": Getting query." );
			// Blocks until the text read so far ends with "</Brilevel>" or the peer closes its
			// side.
			StringBuffer sb = getQueryBuffer(is);
			request = sb.toString();
			// Trimming here means a request of only whitespace ends up empty and is answered with
			// an ACK below.
			request = request.trim();

			Date datafortqueryfinished = new Date();
			logger.info( "***** query size: " + request.length() + ", elapsed: " + (datafortqueryfinished.getTime() - startTime.getTime()) );

			if(kWriteRequestsResultsToFile)
				writeFile(request);

			if ( request.length() == 0 || isPingRequest(request) )
			{
				acknowledge( os, bos );
			}
			else if ( request.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><DBBackupInfo><Conf") ||
					request.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><DBBackupInfo><DFID>") )
			{
				/* DB export */
				LKMDBBackupResponseDOM backuprep = new LKMDBBackupResponseDOM();

				LKMDBBackup_StoreProcess dbbstore;

				try
				{
					// The two DBBackupInfo prefixes are tested before the shorter "<DBBack" prefix
					// below, which would also match them, so the order of these branches decides
					// whether a request is treated as an export or as a key backup.
					dbbstore = new LKMDBBackup_StoreProcess(request, app.getCDBCatalog());
					dbbstore.start();
					backuprep.setResponse(true);
				}
				catch (Exception e)
				{
					logger.log( Level.INFO, "request: "+request, e );
					// A failure to build or start the store process is reported to the peer as a
					// false response, not as an exception, so the catch-all below does not run.
					backuprep.setResponse(false);
				}
				DOMUtil.writeXmlToOutputStream(os, backuprep.getDocument());


				Date now = new Date();
				logger.info( "***** db export, elapsed time: " + (now.getTime() - startTime.getTime()) );

				logger.info("save succesful");
			}
			else if ( request.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><DBBack") )
			{
				/* Key backup */
				LKMDBBackupResponseDOM backuprep = new LKMDBBackupResponseDOM();

				try
				{
					// Only constructed here, so the reply can be sent first; the finally block
					// runs it once the socket streams are closed.
					insertProcess = new LKMDBBackup_InsertXMLProcess( request, app.getKeyCatalog(), app.getCDBCatalog() );
					backuprep.setResponse(true);
				}
				catch (Exception e)
				{
					logger.log( Level.INFO, "***** key backup failed", e );
					backuprep.setResponse(false);
				}
				DOMUtil.writeXmlToOutputStream(os, backuprep.getDocument());

				// Keeps a second copy of the reply in bos, which is used only when the dump flag
				// is set.
				DOMUtil.writeXmlToOutputStream(bos, backuprep.getDocument());

				Date now = new Date();
				logger.info( "***** key backup, elapsed time: " + (now.getTime() - startTime.getTime()) );

				if(kWriteRequestsResultsToFile)
					writeFile(bos.toString());
			}
			else
			{
				/* Key query */
				Date now = new Date();
				logger.info( "***** key query, start, elapsed time: "  + (now.getTime() - startTime.getTime()) );

				LTKMQuery converted = LTKMQueryDOM.processQueryInToRequest( request );

				Document doc = null;
				// Version 1 queries get a single key; every other version goes through the version
				// 2 builder.
				if( converted.getVersion() == LTKMQuery.LTKMQ_VER1 )
				{
					LTKMResponse rsp = createV1Response( app, converted );
					LTKMResponseDOM domR = new LTKMResponseDOM( rsp );
					doc = domR.getDocument();
				}
				else
				{
					LTKMResponseV2 rspV2 = createV2Response( app, converted );
					LTKMResponseV2DOM domV2 = new LTKMResponseV2DOM( rspV2 );
					doc = domV2.getDocument();
				}

				now = new Date();
				logger.info( "***** key query, generate xml, elapsed time: " + (now.getTime() - startTime.getTime()) );

				DOMUtil.writeXmlToOutputStream(os, doc);

				now = new Date();
				logger.info( "***** key query, write data, elapsed time: " + (now.getTime() - startTime.getTime()) );

				if(kWriteRequestsResultsToFile)
				{
					DOMUtil.writeXmlToOutputStream(bos, doc);
					writeFile(bos.toString());
				}
			}
		}
		catch(Throwable t)
		{
			logger.log(Level.WARNING, "exception processing request", t );
			logger.log(Level.WARNING, String.valueOf(request) );

			// send an empty response so the client sees the failure
			Document doc = ( new LTKMResponseV2DOM( new LTKMResponseV2() ) ).getDocument();

			// The empty response is written before MalformedRequest is thrown, and the finally
			// block still flushes and closes the streams.
			DOMUtil.writeXmlToOutputStream(os, doc);

			throw new MalformedRequest(request);
		}
		finally
		{
			// The flush comes before the closes so that buffered reply bytes reach the peer.
			os.flush();
			is.close();
			os.close();


			if ( insertProcess != null )
			{
				Thread thread = new Thread( insertProcess, "LKMDBBackup_InsertXMLProcess" );

				// mProcesses is compared with 5: below that the insert runs on its own thread.
				// Otherwise Thread.run() executes it on this thread, and run() does not return
				// until the insert has finished.
				if ( LKMDBBackup_InsertXMLProcess.mProcesses < 5 )
				{ thread.start(); } else { thread.run(); }

				insertProcess = null;
			}
		}
	}

	/**
	 * Decodes in chunks of up to 4096 chars and tests the whole buffer for the terminator after
	 * each chunk. If the terminator is never seen, the read only ends at end of stream, and
	 * whatever was read is returned.
	 */
	private StringBuffer getQueryBuffer(InputStream is) throws Exception
	{
		StringBuffer sb = new StringBuffer(100);

		final int kBufferSize = 4096;
		char[] buffer = new char[kBufferSize];
		Reader in = new InputStreamReader(is, "UTF-8");	// keeps a character split between reads
		int chars = 0;
		do
		{
			chars = in.read(buffer, 0, buffer.length);
			if(chars == -1)
			{
				return sb;		// EOF
			}

			sb.append(buffer, 0, chars);
		} while (!isReadTerminated(sb));

		return sb;
	}

	/*
	 * A message is complete once the buffer ends with "</Brilevel>"
	 * (case-sensitive).
	 */
	public boolean isReadTerminated(StringBuffer sb) throws IOException
	{
		// Only the exact last characters are compared, so whitespace after the closing tag stops
		// the match and the read goes on until more data or end of stream.
		String MAGIC="</Brilevel>";
		if (sb.length() >= MAGIC.length())
		{
			String suffix = sb.substring( sb.length() - MAGIC.length(), sb.length() );
			if (suffix.equals(MAGIC))
				return true;
		}
		return false;
	}

	private void getQueryVersion( Socket sock ) throws Exception
	{
	}

    /**
    Simply checks to see if a query string is the expected LKM ping request.
    */
    public static boolean isPingRequest( String request )
    {
        if (request == null)
            return false;

        return request.startsWith( PING );
    }

	/**
    Simply checks to see if a query string is the expected LKM ack response.
    */
    public static boolean isAcknowledged( String request )
    {
        if (request == null)
            return false;

        return request.startsWith( ACK );
    }

    public static void acknowledge( OutputStream os, ByteArrayOutputStream bos ) throws Exception
    {
        if ( bos == null )
		{ bos = new ByteArrayOutputStream(); }

        // Anything already in bos is sent ahead of the ACK, because the whole buffer is copied to
        // os; run() always passes a fresh buffer.
        bos.write( ACK.getBytes( "UTF-8" ) );
        os.write( bos.toByteArray() );
    }

	private LTKMResponse createV1Response( LTKMSystem app, LTKMQuery query ) throws BrilevelException
	{
		// Only the first master key ID is used. An empty list throws
		// ArrayIndexOutOfBoundsException, which run() turns into an empty response and
		// MalformedRequest.
		BrilevelKey ansKey = app.getKeyCatalog().getBrilevelKeyGivenBothIDs(
			query.getCryptainerKeyID(), query.getMasterKeyIDList()[0] );

		LTKMResponse retVal =
			new LTKMResponse( query.getVersion(), query.getMasterKeyIDList()[0], query.getCryptainerKeyID(),
			KeyCatalog.stringify( ansKey.getKey() ).getBytes() );

		return retVal;
	}

	private LTKMResponseV2 createV2Response( LTKMSystem app, LTKMQuery query )
													throws BrilevelException, Exception
	{
		LTKMResponseV2 retVal = new LTKMResponseV2();

		KeyQueryReturnObject[] returns =
			app.getKeyCatalog().getKeyQueryReturnObjects(
				query.getMasterKeyIDList(), query.getCryptainerKeyID(), query.getHostWWN(),
				query.getPortWWN(), query.getLun(), query.getStartTimestamp(),
				query.getEndTimestamp(), query.getISCSIName(), query.getPoolLabel(),
				query.getMediaLabel() );

		// Each result is added with the fields of the first cryptainer found, checked in this
		// order: SAN, then iSCSI, then pool. A result with none of them is added as MKID, CKID and
		// key alone.
		for( int i = 0; i < returns.length; i++ )
		{
			if( returns[i].getSANCryptainer() == null )
			{
				if( returns[i].getISCSICryptainer() == null )
				{
					if(returns[i].getPoolCryptainer() == null)
						retVal.addKey( returns[i].getMKID(), returns[i].getCKID(), returns[i].getBrilevelKey() );
					else
						retVal.addKey( returns[i].getMKID(), returns[i].getCKID(), returns[i].getBrilevelKey(),
									 returns[i].getPoolCryptainer().getPoolLabel(),
									 returns[i].getPoolCryptainer().getMediaLabel(),
									 returns[i].getPoolCryptainer().getType(),
									 returns[i].getPoolCryptainer().getExpirationTimestamp(),
									 returns[i].getPoolCryptainer().getPurgeTimeStamp() );

				}
				else
					retVal.addKey( returns[i].getMKID(), returns[i].getCKID(), returns[i].getBrilevelKey(),
								 returns[i].getISCSICryptainer().getLun(),
								 returns[i].getISCSICryptainer().getTargetName() );
			}
			else if( returns[i].getSANCryptainer().getType() == SANCryptainer.SAN_CRYPT_TYPE_DISK )
			{
				// Disk-type SAN entries carry the host port WWN, the port WWN and the LUN; any
				// other SAN type carries only the host port WWN.
				retVal.addKey( returns[i].getMKID(), returns[i].getCKID(), returns[i].getBrilevelKey(),
							 returns[i].getSANCryptainer().getHostPortWWN(),
							 returns[i].getSANCryptainer().getPortWWN(),
							 returns[i].getSANCryptainer().getLun() );
			}
			else
			{
				retVal.addKey( returns[i].getMKID(), returns[i].getCKID(), returns[i].getBrilevelKey(),
							 returns[i].getSANCryptainer().getHostPortWWN() );
			}
		}

		return retVal;
	}

	public static void writeFile(String s)
	{
		try
		{
			// The file is created in the working directory and named by the current time in
			// milliseconds. The text is written in the platform default charset, and errors are
			// printed rather than thrown.
			FileOutputStream fos = new FileOutputStream(Long.toString(new Date().getTime()));
			fos.write(s.getBytes());
			fos.close();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
}
