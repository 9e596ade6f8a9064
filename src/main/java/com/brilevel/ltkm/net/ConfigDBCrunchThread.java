/*
 * Polls the queue directory forever and imports spooled config DB work directories one at a time,
 * oldest first. A directory qualifies when its name ends in ".d", it contains the ready file
 * written by ConfigDBSpooler and it has no SKIP marker. Each import runs load, store and process
 * on the shared cruncher and is recorded in a SessionLog. On success the whole directory is
 * deleted; on failure a SKIP file is created so later polls pass over it, and the reader's cleanup
 * files are removed.
 */
package com.brilevel.ltkm.net;

import com.brilevel.ltkm.ConfigDBCruncher;
import com.brilevel.ltkm.ConfigDBReader;
import com.brilevel.ltkm.SessionLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thread that crunches config db files.
 * 
 */
public class ConfigDBCrunchThread extends java.lang.Thread {
    private ConfigDBCruncher m_cruncher;
    private File m_q;
    private Logger m_logger;
	
	public ConfigDBCrunchThread(ConfigDBCruncher c, File q, Logger logger) {
		super("ConfigDBCrunchThread");
		m_cruncher = c;
		m_q = q;
		m_logger = logger;
		setPriority(MIN_PRIORITY); // Let's be gentle, shall we?
	}

    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false so
     * the directory itself stays; for a plain file it returns File.delete's result.
     */
    public boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					m_logger.warning("cannot delete: " + children[i]);
					return false;
				}
			}
			if (dir.list().length > 0) {
				m_logger.warning("directory is not empty:" + dir.list()[0]);
				return false;
			}

			boolean f = dir.delete();
			if (!f)
				m_logger.warning("cannot delete: " + dir.getName());
			else
				m_logger.info("clean up: " + dir.getName());
			return f;
		} else {
			return dir.delete();
		}
	}
	public void run() {
	    FilenameFilter filter = new FilenameFilter() {
		       public boolean accept(File dir, String name) {
		    	   File d = new File(dir, name);
		    	   File cfgdb = new File(d, ConfigDBSpooler.CFGDB_READY);
		    	   File skip = new File(d, "SKIP");
		    	   if ((name.endsWith(".d")) && d.isDirectory()) {
		    		   if (!cfgdb.isFile())
		    			   return false;
		    		   if (skip.isFile())
		    			   return false;
		    		   return true;
		    	   }
		    	   return (false);
		       }
	    	};
		// Never exits; each pass imports at most one directory.
		while (true) {
			File cfgdb = null;
			SessionLog slog = null;
			short rc = SessionLog.RC_OK;
			try {
				File[] dirs;
				// Re-scans every 3 seconds until some directory qualifies.
				while (true) {
				    dirs = m_q.listFiles(filter);
				    long lastModified = 0;
					for(int i=0;i<dirs.length;++i) {
						File dir = new File(m_q, dirs[i].getName());
						File dirCfgdb = new File(dir, ConfigDBSpooler.CFGDB_READY);
						// Keeps the directory with the smallest lastModified, with 0 meaning none
						// chosen yet; e.g. times 500, 300, 400 select the one at 300.
						if (lastModified == 0 || lastModified > dir.lastModified()) {
							cfgdb = dirCfgdb;
							lastModified = dir.lastModified();
						}
					}
					if (null != cfgdb) break;
					sleep(3 * 1000);
				}
				slog = new SessionLog(SessionLog.TYPE_IMPORT_CFGDB,m_logger);
				slog.setGroup(cfgdb.getParentFile().getName());
				m_cruncher.loadConfigDB(cfgdb, cfgdb.getParentFile(), m_logger, slog);
				slog.setNote("Importing " + m_cruncher.getReader().getNumberOfCryptainerKeys() + " cryptainers " + m_cruncher.getReader().getDataFortName());
				m_cruncher.storeConfigDB();
				m_cruncher.processConfigDB();
				rc = SessionLog.RC_OK;
				// Reached only after storing and processing succeed; any exception skips the
				// deletion.
				deleteDir(cfgdb.getParentFile());
			} catch (Exception e) {
				m_logger.log(Level.SEVERE, "config DB import failed ", e);
				rc = SessionLog.RC_ERR_DATA;
				if (null != slog)
					slog.setNote(e.toString());
				try {
					// The SKIP file makes the filter reject this directory, so a failing import is
					// not retried.
					new File(cfgdb.getParent(), "SKIP").createNewFile();
					for(int i=0;i<ConfigDBReader.CLEANUP_FILES.length;++i)
						new File(cfgdb.getParent(), ConfigDBReader.CLEANUP_FILES[i]).delete();
				} catch (Exception e1) {
					m_logger.log(Level.SEVERE, "cannot mark Q as skipped", e1);
					try {
						// Marking failed, so the same directory may qualify again on the next
						// poll; the pause slows the repeats.
						Thread.sleep(15 * 1000);
					} catch (Exception e2) {
					}
				}
			} finally {
				// Runs whether the import succeeded or failed, provided the session log was
				// created.
				if (null != slog)
					slog.finish(rc);
				if (null != slog)
					slog.close();
			}
		}
	}
}
