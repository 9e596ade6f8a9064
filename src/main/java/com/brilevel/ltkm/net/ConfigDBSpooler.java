package com.brilevel.ltkm.net;

import COM.claymoresystems.ptls.SSLPrematureCloseException;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.LTKMSystem;
import com.brilevel.ltkm.SessionLog;
import com.brilevel.util.DiskUtil;
import com.brilevel.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.logging.Logger;

/**
 * ConfigDBSpooler accepts a config db connection and spools the
 * config db to disk.  A temporary working directory is created in
 * the q directory, and a blank spooling file is placed in it.  Once
 * the data has been spooled, the file is renamed so that it can be
 * picked up by the config db poller.  Ping requests are answered
 * without spooling.
 *
 */

public class ConfigDBSpooler implements Processor {

    /** 80 megs */
    public static final int MAX_CONFIGDB_LENGTH = 80 * 1024 * 1024; // 80 MB
    /** 150 megs */
    public static final long MIN_DISK_SPACE_LEFT = 150 * 1024 * 1024; // 150 MB
	public static final int ONE_READ = 4096;

    /** name of the file when spooling to disk in progress */
    public final static String CFGDB_SPOOLING = "cfgdb.spooling";
    /** name of the file when spooling to disk finished */
    public final static String CFGDB_READY = "cfgdb.gz";

    /**
     * Relative to the working directory, which is also the place whose free space is checked
     * before spooling.
     */
    private static File s_q = new File("q/cfgdb");

    private ThreadPool m_pool;

    /**
     * Constructs an ConfigDBSpooler
     */
    public ConfigDBSpooler() {
        s_q.mkdirs();
        m_pool = new ThreadPool(8);
    }

    /**
     * gets the config db queue directory
     *
     */
    public static File getQueue() {
        return (s_q);
    }

    /** Spools the data of a single connection into the queue */
    private class Spooler implements Runnable {
        private LTKMSystem m_app;
        private Logger m_logger;
        private Socket m_socket;

        Spooler(LTKMSystem app, Logger logger, Socket s) {
            m_app = app;
            m_logger = logger;
            m_socket = s;
        }


    		public void run() {
    	    SessionLog slog = null;
    	    FileOutputStream os = null;
    			short rc = SessionLog.RC_OK;
    			try {
    				InputStream is = m_socket.getInputStream();
    				SocketAddress peer = m_socket.getRemoteSocketAddress();
    				int totalBytesRead = 0;
    				byte[] cdbInBytes = new byte[ONE_READ];
    				// The first read decides between a ping and a config db. Its bytes are also
    				// the first chunk written to the file.
    				int nBytesRead = is.read(cdbInBytes,0,ONE_READ);
    				String firstChunk = new String(cdbInBytes);
    				if (nBytesRead <= 0) {
    					m_logger.info("no data from " + peer);
    				} else if (DataFortQueryProcessor.isPingRequest(firstChunk)) {
    					m_logger.info("PING recieved:" + peer);
    					DataFortQueryProcessor.acknowledge(m_socket.getOutputStream(), null);
    					m_logger.info("PING replied:" + peer);

    				} else {
    					// createTempFile reserves a unique name ending in ".d", the suffix the
    					// crunch thread looks for. The file is then replaced by a directory of the
    					// same name.
    					File dir = File.createTempFile("cfgdb",".d",s_q);
    			        long freeDiskSpace = DiskUtil.getFreeSpace(System.getProperty("user.dir"));
    					// -1 means the free space is unknown; spooling then goes ahead without the
    					// space check.
    					if (freeDiskSpace == -1) {
    						m_logger.warning("unable to determine free disk space");
    					}
    					dir.delete();
    					// The blank cfgdb.spooling is renamed to cfgdb.gz only after a complete
    					// transfer, so the crunch thread never sees a partial file.
    					if (!dir.mkdirs() || !((new File(dir,CFGDB_SPOOLING)).createNewFile())) {
    						m_logger.severe("cannot create working dir or spooled file");
    					} else if (freeDiskSpace != -1 && freeDiskSpace < MIN_DISK_SPACE_LEFT) {
    						m_logger.severe("not enough disk space on LKM Server");
    					} else {
    						slog = new SessionLog(SessionLog.TYPE_SPOOL_CFGDB,m_logger);
    						slog.setGroup(dir.getName());
    						slog.setNote(peer.toString());
    						File spooling = new File(dir,CFGDB_SPOOLING);
    						m_logger.info("start spooling from " + peer + " to " + spooling.getAbsolutePath());
    						os = new FileOutputStream(spooling);
    						// The limit is tested before each write, so the file can pass it by
    						// less than one read: at most 80 MB + 4095 bytes.
    						while(nBytesRead > 0 && totalBytesRead < MAX_CONFIGDB_LENGTH) {
    							totalBytesRead += nBytesRead;
    							os.write(cdbInBytes,0,nBytesRead);
    							try {
    								nBytesRead = is.read(cdbInBytes,0,ONE_READ);
    							} catch(SSLPrematureCloseException pce) {
    			                      m_logger.info("server prematurely close the socket" + pce);
    			                      break;
    							}
    						}
    						os.flush();
    						os.close();
    						// Here nBytesRead > 0 means data was still arriving when the limit
    						// stopped the loop. Oversized, failed or rejected transfers keep the
    						// name cfgdb.spooling, so the cruncher ignores them.
    						if (totalBytesRead >= MAX_CONFIGDB_LENGTH && nBytesRead > 0) {
    							m_logger.severe("config db longer than " + MAX_CONFIGDB_LENGTH + " bytes, not spooled");
    							rc = 1;
    						} else if (spooling.renameTo(new File(dir,CFGDB_READY))) {
    							m_logger.info("finish spooling " + totalBytesRead + " bytes to " + spooling.getAbsolutePath());
    						} else {
    							m_logger.severe("failed to rename spooled file");
    						    rc = SessionLog.RC_ERR_UNKNOWN;
    						}
    					}
    				}
    			} catch (Exception e) {
    				m_logger.severe("spooling failed" + e);
    				rc = SessionLog.RC_ERR_NETWORK;
    			} finally {
    				try {
    					if (null != os)
    						os.close();
    				} catch (Exception e) {
    					// Ignore
    				}
    				try {
    					m_socket.close();
    				} catch (Exception e) {
    					// Ignore
    				}
    				if (null != slog)
    					slog.finish(rc);
    				if (null != slog)
    					slog.close();
    			}
    		}
    }

    /**
     * processes an incoming config db request
     *
     * @param app an LTKMSystem
     * @param logger the logger for logging
     * @param socket the incoming connection
     */
    public void run(LTKMSystem app, Logger logger, Socket socket)
			throws IOException, Processor.MalformedRequest, Processor.SkipCloseException, BrilevelException {
		// The Spooler closes the socket itself in its finally block. The exception is thrown on
		// every call, after the work is queued.
		m_pool.add(new Spooler(app,logger,socket));
		throw new Processor.SkipCloseException();
	}
}
