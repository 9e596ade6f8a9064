/*
 * Runs the LKM's network side. start reads the AKEP2 secret and the plain and SSL switches from
 * the configuration catalog, then opens one ServerSocket per enabled port through listen, and a
 * Listener thread accepts on each. Every accepted connection gets its own daemon thread running
 * serve, which sets the read timeout, does TLS and the AKEP2 server side on SSL ports, and then
 * hands the socket to that port's Processor. The static spooler and s_current are shared by all
 * instances, and the crunch and message threads start only on the first start of the process. stop
 * closes the sockets, which also ends the Listener loops.
 */
package com.brilevel.ltkm.net;

import COM.claymoresystems.ptls.SSLSocket;

import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.LTKMSystem;
import com.brilevel.ltkm.xml.LKMDBBackup_StoreProcess;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the ports the DataForts talk to and hands each connection to its Processor:
 * query = base, config DB = base+1, LKM commands = base+2 (plain sockets);
 * SSL query = base+10, SSL config DB = base+11 (TLS, then the AKEP2 server handshake).
 * Once per process it also starts the config DB crunch thread and the reader of the
 * service's message queue (CMD_RESTART, CMD_SHUTDOWN).
 */
public class DataFortCommunicator
{
	/** read timeout of an accepted connection */
	public static final int SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * Set on the first start and never cleared, so its null check also keeps the crunch and
	 * message threads to one start per process; both config DB ports of every instance use it as
	 * their Processor.
	 */
	private static ConfigDBSpooler s_spooler;
	/**
	 * The instance that called start most recently; MessageReader restarts this one, whichever
	 * instance created the reader.
	 */
	private static DataFortCommunicator s_current;

	private int m_basePort;
	private LTKMSystem m_app;
	private byte[] m_secret;
	/**
	 * ServerSockets opened by listen since the last stop; stop closes and empties it.
	 */
	private ArrayList m_servers = new ArrayList();

	public DataFortCommunicator( int basePort, LTKMSystem app )
	{
		m_basePort = basePort;
		m_app = app;
	}

	public static int getQueryPort( int basePort, boolean ssl )
	{
		// With base 7000 the plain query port is 7000 and the SSL one is 7010.
		return ssl ? basePort + 10 : basePort;
	}

	public static int getConfigDBPort( int basePort, boolean ssl )
	{
		// With base 7000 this gives 7001 plain and 7011 SSL; the command port, 7002, has no SSL
		// form.
		return ssl ? basePort + 11 : basePort + 1;
	}

	public static int getCommandPort( int basePort )
	{
		return basePort + 2;
	}

	/** A connected client socket whose TLS handshake is done; the caller runs AKEP2. */
	public static SSLSocket createSSLSocket( InetAddress addr, int port ) throws IOException
	{
		return new SSLSocket( addr, port );
	}

	public synchronized void start() throws IOException
	{
		ConfigurationCatalog cat = m_app.getConfigCatalog();
		// The secret is read again on every start, so restart picks up a changed value; each
		// Listener keeps the array it was given when it was created.
		m_secret = cat.get( ConfigurationCatalog.Key.NET_AKEP2_SECRET ).getBytes( "US-ASCII" );
		new File( LKMDBBackup_StoreProcess.kDBDirectory ).mkdirs();

		// Locks the class because s_current and s_spooler are static and the instance lock of
		// start does not cover other instances.
		synchronized( DataFortCommunicator.class )
		{
			s_current = this;
			if ( s_spooler == null )
			{
				s_spooler = new ConfigDBSpooler();
				Thread crunch = new ConfigDBCrunchThread( m_app.getCDBCruncher(), ConfigDBSpooler.getQueue(), m_app.getAuditor() );
				// Daemon threads, like the connection threads, do not keep the JVM running on
				// their own.
				crunch.setDaemon( true );
				crunch.start();
				Thread reader = new Thread( new MessageReader(), "MessageReader" );
				reader.setDaemon( true );
				reader.start();
			}
		}

		// A switch is on only for the exact string "1". With both on, five ports open, and with
		// both off, none do.
		if ( "1".equals( cat.get( ConfigurationCatalog.Key.NET_USE_PLAINSOCKET ) ) )
		{
			// Query and command ports get a new Processor on each start, while both config DB
			// ports share s_spooler.
			listen( getQueryPort( m_basePort, false ), new DataFortQueryProcessor(), false );
			listen( getConfigDBPort( m_basePort, false ), s_spooler, false );
			listen( getCommandPort( m_basePort ), new DataFort_LKMCommandProcessor(), false );
		}
		if ( "1".equals( cat.get( ConfigurationCatalog.Key.NET_USE_SSL ) ) )
		{
			listen( getQueryPort( m_basePort, true ), new DataFortQueryProcessor(), true );
			listen( getConfigDBPort( m_basePort, true ), s_spooler, true );
		}
	}

	/** Closes every listening port; may be called more than once. */
	public synchronized void stop()
	{
		// Closing a socket makes its Listener's blocked accept throw and its loop end; connection
		// threads already running carry on.
		for ( int i = 0; i < m_servers.size(); i++ )
		{
			try { ((ServerSocket) m_servers.get( i )).close(); }
			catch ( IOException e ) { }
		}
		// Emptying the list makes a second stop do nothing.
		m_servers.clear();
	}

	/** Re-reads the settings and opens the ports again. */
	public synchronized void restart() throws IOException
	{
		stop();
		// The base port comes from the catalog here, so it can differ from the one given to the
		// constructor.
		m_basePort = m_app.getConfigCatalog().getBasePort();
		start();
	}

	private void listen( int port, Processor proc, boolean ssl ) throws IOException
	{
		ServerSocket server = new ServerSocket();
		// Reuse is set before bind so that, after a restart, the same port can be bound again
		// while old connections on it are still closing.
		server.setReuseAddress( true );
		// On a bind failure the new socket is closed and the exception leaves start, so later
		// ports of that call stay closed; ports already bound stay in m_servers for stop.
		try { server.bind( new InetSocketAddress( port ) ); }
		catch ( IOException e ) { server.close(); throw e; }
		m_servers.add( server );
		m_app.getAuditor().info( "listening on port " + port + ( ssl ? " (SSL)" : "" ) );
		new Listener( server, proc, ssl, m_secret ).start();
	}

	private class Listener extends Thread
	{
		private ServerSocket m_server;
		private Processor m_proc;
		private boolean m_ssl;
		private byte[] m_usrSecret;

		Listener( ServerSocket server, Processor proc, boolean ssl, byte[] secret )
		{
			super( "Listener-" + server.getLocalPort() );
			m_server = server;
			m_proc = proc;
			m_ssl = ssl;
			m_usrSecret = secret;
		}

		public void run()
		{
			while ( !m_server.isClosed() )
			{
				try
				{
					final Socket sock = m_server.accept();
					Thread t = new Thread( "Connection-" + m_server.getLocalPort() )
					{
						public void run() { serve( sock, m_proc, m_ssl, m_usrSecret ); }
					};
					t.setDaemon( true );
					t.start();
				}
				catch ( IOException e )
				{
					// An accept that fails because stop closed the socket is the normal way out of
					// the loop and is not logged.
					if ( !m_server.isClosed() )
						m_app.getAuditor().log( Level.WARNING, "accept failed", e );
				}
			}
		}
	}

	private void serve( Socket sock, Processor proc, boolean ssl, byte[] usrSecret )
	{
		Logger logger = m_app.getAuditor();
		// Cleared only by SkipCloseException; in every other case the finally block closes the
		// socket.
		boolean close = true;
		try
		{
			// Set before the handshakes, so the 60000 ms limit also covers the TLS and AKEP2
			// reads.
			sock.setSoTimeout( SOCKET_TIMEOUT );
			if ( ssl )
			{
				SSLSocket ssls = new SSLSocket( sock );
				// Reassigned so that the processor and the close in finally both use the TLS
				// socket.
				sock = ssls;
				new AKEP2().runServer( ssls, usrSecret, logger );
			}
			proc.run( m_app, logger, sock );
		}
		catch ( Processor.SkipCloseException e )
		{
			// The processor asks to keep the socket open after run returns, so it is not closed
			// here.
			close = false;
		}
		catch ( AKEP2.HandshakeException e )
		{
			logger.warning( "AKEP2 handshake failed with " + sock.getRemoteSocketAddress() );
		}
		catch ( Processor.MalformedRequest e )
		{
			logger.warning( "malformed request from " + sock.getRemoteSocketAddress() + ": " + e.getMessage() );
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "connection from " + sock.getRemoteSocketAddress() + " failed", e );
		}
		finally
		{
			if ( close )
			{
				try { sock.close(); }
				catch ( IOException e ) { }
			}
		}
	}

	/** Answers the messages the UI leaves in q/msg/service. */
	private static class MessageReader implements Runnable
	{
		public void run()
		{
			while ( true )
			{
				try
				{
					// Only CMD_RESTART and CMD_SHUTDOWN get a response; any other command is
					// dropped.
					MessageQueue.Message m = MessageQueue.SERVICE.checkMessage( 1 );
					DataFortCommunicator comm = s_current;
					if ( m.getCommand() == MessageQueue.Message.CMD_RESTART )
					{
						int res = 0;
						// The response carries 0 when the restart worked and 1 when it threw.
						try { comm.restart(); }
						catch ( Exception e )
						{
							comm.m_app.getAuditor().log( Level.WARNING, "restart failed", e );
							res = 1;
						}
						MessageQueue.SERVICE.write( new MessageQueue.Response( m, res ) );
					}
					else if ( m.getCommand() == MessageQueue.Message.CMD_SHUTDOWN )
					{
						// The response is written before exit so the UI still gets its answer.
						MessageQueue.SERVICE.write( new MessageQueue.Response( m, 0 ) );
						System.exit( 0 );
					}
				}
				catch ( Exception e )
				{
					// Any failure is logged and the loop goes on to the next message.
					s_current.m_app.getAuditor().log( Level.WARNING, "message queue", e );
				}
			}
		}
	}
}
