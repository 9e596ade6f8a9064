/*
 * Reads and writes the key-management database through parent.getDBManager(). Reader methods build
 * SQL text, run it, and turn the rows into key, cryptainer, recovery-card, secret-share and
 * archive objects. Writer methods fill a DBAttributes row and pass it to DatabaseManager.update,
 * or issue DELETE and UPDATE statements directly. Higher-level methods chain the lower ones: key
 * lookup goes from ConfigDB to master key IDs to encryptedcktable to keytable, and recovery-card
 * lookup goes from master key to secrets to combinations to shares to cards. The only state is the
 * parent LTKMSystem and its Auditor, both captured at construction. Static hex helpers encode byte
 * arrays for storage, and an inner TimerTask runs the two expiry purges.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DBAttributes;
import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.tablemodels.CryptainerComparator;
import com.brilevel.ltkm.tablemodels.ISCSICryptainerComparator;
import com.brilevel.ltkm.tablemodels.PoolCryptainerComparator;
import com.brilevel.ltkm.tablemodels.SANCryptainerComparator;
import com.brilevel.ltkm.unitobjects.ConfigDBToCryptainerKeyMapping;
import com.brilevel.ltkm.unitobjects.ConfigDBToMasterKeyMapping;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.CryptainerToKeyMapping;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.ISCSICryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.KeyQueryReturnObject;
import com.brilevel.ltkm.unitobjects.LTKMQuery;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.Secret;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;
import com.brilevel.util.BrilevelArrayUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * This class contains methods which hook to the database for information
 * related to keys and related objects. It provides convenience methods for
 * doing so.
 *
 */
public final class KeyCatalog {
	/**
	 * Creates a new KeyCatalog instance.
	 * 
	 * @param parent
	 *            The parent LTKeyManager
	 */
	public KeyCatalog(final LTKMSystem parent) {
		// Fails early with a clear message, because the next statement and every database method
		// dereference parent.
		if (parent == null) {
			throw new NullPointerException(
					"KeyCatalog requires a parent");
		}
		this.parent = parent;
		// The auditor is read once here; getCryptainerKeyGivenIDAndCDBID logs through this field,
		// while other methods call parent.getAuditor() each time.
		this.auditor = parent.getAuditor();
	}

	/**
	 * Blocks creating a catalog without a parent. Such an instance would have a null parent, and
	 * every database call would throw NullPointerException.
	 */
	private KeyCatalog() {
		// not allowed
	}

	/**
	 * Set only by the public constructor and used for the warning log when a key ID has no
	 * encrypted copy under a master key.
	 */
	private Auditor auditor = null;
	/**
	 * Source of the DatabaseManager, the Auditor and the CDB catalog for every method; it is never
	 * reassigned after construction.
	 */
	private LTKMSystem parent;

	/**
	 * Gets the recovery cards available in this LTKM
	 * 
	 * @return array of RecoveryCard
	 * @throws BrilevelException
	 */
	public RecoveryCard[] getAllRecoveryCards() throws BrilevelException {
		// Lists every recovery card, ordered by the comment column, one array slot per row.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					"SELECT * from rcardstable ORDER BY comment");
			rs = stmt.getResultSet();
			// Moving to the last row makes getRow() equal the row count, which sizes the array; an
			// empty table gives 0 and an empty array. This needs a scrollable result set, and
			// beforeFirst() rewinds it before the copy loop.
			rs.last();
			RecoveryCard[] ret = new RecoveryCard[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				// The columns are read by position; insertRecoveryCardInfo writes rcid, label,
				// username and comment, so the table's column order must match the RecoveryCard
				// constructor.
				ret[index] = new RecoveryCard(rs.getString(1), rs.getString(2),
						rs.getString(3), rs.getString(4));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			// A BrilevelException from the database layer passes through unchanged; the next
			// clause wraps everything else, including SQL and runtime errors, so callers only ever
			// see BrilevelException.
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all rcs.", e);
		} finally {
			// Errors while closing are swallowed so they cannot replace the returned value or the
			// exception already in flight.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the KeyArchives available in this LTKM
	 * 
	 * @return array of KeyArchive
	 * @throws BrilevelException
	 */
	public KeyArchive[] getAllKeyArchives() throws BrilevelException {
		// Lists every key archive ordered by DataFort ID, using the same count-then-rewind sizing
		// as getAllRecoveryCards.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					"SELECT * from keyarchivetable ORDER BY dfid");
			rs = stmt.getResultSet();
			rs.last();
			KeyArchive[] ret = new KeyArchive[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				// Columns 1 to 5 are kaid, master key ID, DataFort ID, name and time, in the order
				// insertKeyArchiveInfo writes them.
				ret[index] = new KeyArchive(rs.getLong(1), rs.getString(2), rs
						.getString(3), rs.getString(4), rs.getLong(5));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all kas.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the KeyArchive given an ID
	 * 
	 * @param kaid
	 *            The ID of the requested KeyArchive
	 * @return KeyArchive
	 * @throws BrilevelException
	 */
	public KeyArchive getKeyArchiveGivenID(final long kaid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// The numeric ID is appended without quotes, because kaid is compared as a number.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from keyarchivetable where kaid=")
							.append(Long.toString(kaid)).toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			// The result of next() is not checked. When no row has this kaid, reading the columns
			// throws, and the caller gets BrilevelException "SQL Error specific ka." rather than
			// null.
			rs.next();
			KeyArchive ret = new KeyArchive(rs.getLong(1), rs.getString(2), rs
					.getString(3), rs.getString(4), rs.getLong(5));
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific ka.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the KeyArchives given a DataFort ID.
	 * 
	 * @param dfid
	 *            DataFort ID.
	 * 
	 * @return KeyArchive[]
	 * @throws BrilevelException
	 */
	public KeyArchive[] getKeyArchivesGivenDFID(final String dfid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		KeyArchive kas[] = null;
		try {
			// Returns every archive whose dfid equals the argument; no match gives an empty array.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from keyarchivetable where dfid='")
							.append(dfid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			kas = new KeyArchive[rs.getRow()];
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				kas[index] = new KeyArchive(rs.getLong(1), rs.getString(2), rs
						.getString(3), rs.getString(4), rs.getLong(5));
				index++;
			}
			return kas;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific kadfid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the Cryptainer IDs associated with the given CryptainerKey IDs
	 * 
	 * @param ids
	 *            Cryptainer Key IDs.
	 * 
	 * @return array of String
	 * @throws BrilevelException
	 */
	public String[] getCryptainerIDsGivenCryptainerKeyIDs(final String[] ids)
			throws BrilevelException {
		// Runs one query per key ID and appends the cryptainer IDs in key order. A cryptainer
		// mapped to two of the given keys therefore appears twice, and empty input gives an empty
		// array.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			ArrayList temp = new ArrayList(ids.length);
			for (int i = 0; i < ids.length; i++) {
				stmt = parent.getDBManager().executeQuery(
						new StringBuffer().append(
								"SELECT * from cryptainercktable WHERE ckid = '")
								.append(ids[i]).append("'").toString());
				rs = stmt.getResultSet();
				rs.beforeFirst();
				while (rs.next()) {
					// Column 1 of cryptainercktable is the cryptainer ID, the first value written
					// by insertCryptainerCKMappingInfo.
					temp.add(index, rs.getString(1));
					index++;
				}
			}
			String[] t = new String[temp.size()];
			return (String[]) temp.toArray(t);
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error cidsgivenckids.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Convenience method for marking cryptainers as INACTIVE given their IDs.
	 * 
	 * @param cryptid
	 *            Cryptainer IDs
	 * 
	 * @throws BrilevelException
	 */
	public void markCryptainerInactive(final String cryptid)
			throws BrilevelException {
		try {
			// Sets the status value for the cryptainer under either the generic or the SAN status
			// attribute ID, so one call covers both kinds of cryptainer. An unknown ID updates no
			// rows and raises no error.
			parent.getDBManager().executeUpdate(
					new StringBuffer().append(
							"UPDATE cryptainerpropertiestable SET attributevalue ='").append(
							Integer.toString(Cryptainer.STATUS_INACTIVE)).append(
							"' WHERE cryptainerid = '").append(cryptid).append(
							"' AND (attributeid=").append(
							Integer.toString(Cryptainer.ATTRIB_CRYPTAINER_STATUS)).append(
							" OR attributeid=").append(
							Integer.toString(SANCryptainer.ATTRIB_CRYPTAINER_STATUS))
							.append(")").toString());
		} catch (Exception e) {
			// Every failure, including a BrilevelException from executeUpdate, is wrapped in a new
			// BrilevelException here.
			throw new BrilevelException("SQL make error ", e);
		}
	}

	/**
	 * Gets the CryptainerDisplayUnit given a ConfigDB ID associated with it.
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return CryptainerDisplayUnit[]
	 * @throws BrilevelException
	 */
	public CryptainerDisplayUnit[] getCryptainerDisplayUnitsGivenCDBID(
			final String configdbid, final String dfid) throws BrilevelException {
		// Builds one display row per ConfigDB-to-key mapping, attaches the cryptainer behind each
		// mapping, and sorts the rows. Keys without a cryptainer get a blank placeholder, so every
		// mapped key stays visible.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			ArrayList returnList = new ArrayList();
			// The LEFT JOIN keeps keys that have no cryptainercktable row. The dfid filter also
			// accepts rows stored with DataFort.DFID_NULL_VALUE, so mappings not bound to a
			// DataFort are shown for every DataFort.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * FROM configdbcktable LEFT JOIN cryptainercktable ON configdbcktable.ckid = cryptainercktable.ckid WHERE configdbid = '")
									.append(configdbid).append(
											"' AND (dfid ='").append(dfid)
									.append("' OR dfid ='").append(
											DataFort.DFID_NULL_VALUE).append(
											"') ").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			int i = 0;
			while (rs.next()) {

				// The code reads the joined cryptainercktable columns from column 6 onward, so a
				// null in column 6 means the key has no cryptainer mapping. The placeholder gets
				// version 1 and an empty key name.
				if (rs.getString(6) == null) {
					// this is a cryptainerkey with no cryptainers associated
					// with
					// it
					Cryptainer fakeCryptainer = new Cryptainer("", "", "", "",
							"", "", "", "", 0, 0);
					// Columns 1, 2, 4 and 5 come from the configdbcktable half of the row; columns
					// 4 and 5 are parsed as a long version and an int status, and a non-numeric
					// value aborts the whole listing.
					returnList.add(new CryptainerDisplayUnit(fakeCryptainer,
							new CryptainerToKeyMapping("", rs
									.getString("ckid"), 1),
							new ConfigDBToCryptainerKeyMapping(rs.getString(1),
									rs.getString(2), Long.parseLong(rs
											.getString(4)), Integer
											.parseInt(rs.getString(5))), ""));
				} else {
					// normal case
					Cryptainer c = getCryptainerInfoGivenCryptID(rs
							.getString("cryptainerid"));
					// getDescription builds a readable path or device label from the first
					// cryptainer mapped to the key; it is passed to the display unit as the key
					// name.
					String keyname = getDescription(rs.getString("ckid"));
					if (null == c) {
						// this is a cryptainerkey with no cryptainers associated
						// with
						// it
						Cryptainer fakeCryptainer = new Cryptainer("", "", "",
								"", "", "", "", "", 0, 0);
						returnList.add(new CryptainerDisplayUnit(fakeCryptainer,
								new CryptainerToKeyMapping("", rs
										.getString("ckid"), 1),
								new ConfigDBToCryptainerKeyMapping(rs
										.getString(1), rs.getString(2), Long
										.parseLong(rs.getString(4)), Integer
										.parseInt(rs.getString(5))), keyname));
					} else {
						// The mapping version comes from cryptainercktable column 3, or is 1 when
						// getVersionGivenCryptIDANDCKID finds no row.
						returnList.add(new CryptainerDisplayUnit(c,
								new CryptainerToKeyMapping(rs.getString("cryptainerid"), rs
										.getString("ckid"),
										getVersionGivenCryptIDANDCKID(rs
												.getString("cryptainerid"), rs
												.getString("ckid"))),
								new ConfigDBToCryptainerKeyMapping(rs
										.getString(1), rs.getString(2), Long
										.parseLong(rs.getString(4)), Integer
										.parseInt(rs.getString(5))), keyname));
					}				
				}
			}
			CryptainerDisplayUnit[] t = new CryptainerDisplayUnit[returnList
					.size()];
			CryptainerDisplayUnit[] sorted = (CryptainerDisplayUnit[]) returnList
					.toArray(t);
			// Sorts by the real-share attribute in descending order through CryptainerComparator;
			// placeholder rows carry empty strings for that field.
			Arrays.sort(sorted, new CryptainerComparator(
					Cryptainer.ATTRIB_REAL_SHARE,
					CryptainerComparator.DESCENDING_ORDER));
			return sorted;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all gcks.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	/**
	 * Gets the SANCryptainerDisplayUnit given a ConfigDB ID associated with it.
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return SANCryptainerDisplayUnit[]
	 * @throws BrilevelException
	 */
	public SANCryptainerDisplayUnit[] getSANCryptainerDisplayUnitsGivenCDBID(
			final String configdbid, final String dfid) throws BrilevelException {
		// Same join and placeholder logic as getCryptainerDisplayUnitsGivenCDBID, but each
		// cryptainer is loaded as a SANCryptainer and the rows are sorted by port WWN.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			ArrayList returnList = new ArrayList();
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * FROM configdbcktable LEFT JOIN cryptainercktable ON configdbcktable.ckid = cryptainercktable.ckid WHERE configdbid = '")
									.append(configdbid).append(
											"' AND (dfid ='").append(dfid)
									.append("' OR dfid ='").append(
											DataFort.DFID_NULL_VALUE).append(
											"') ").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();

			while (rs.next()) {

				// A null column 6 again marks a key with no cryptainer mapping; the SAN
				// placeholder has empty strings and zero numbers.
				if (rs.getString(6) == null) {
					// this is a crpytainerkey with no cryptainers associated
					// with
					// it
					SANCryptainer fakeCryptainer = new SANCryptainer("", "", "", "",
							"", 0, 0, 0, 0, 0, 0, 0);
					returnList.add(new SANCryptainerDisplayUnit(fakeCryptainer,
							new CryptainerToKeyMapping("", rs
									.getString("ckid"), 1),
							new ConfigDBToCryptainerKeyMapping(rs.getString(1),
									rs.getString(2), Long.parseLong(rs
											.getString(4)), Integer
											.parseInt(rs.getString(5))), ""));
				} else {
					// normal case
					SANCryptainer c = getSANCryptainerInfoGivenCryptID(rs
							.getString("cryptainerid"));
					String keyname = getDescription(rs.getString("ckid"));
					if (null == c) {
						// this is a crpytainerkey with no cryptainers associated
						// with
						// it
						SANCryptainer fakeCryptainer = new SANCryptainer("", "", "",
								"", "", 0, 0, 0, 0, 0, 0, 0);
						returnList.add(new SANCryptainerDisplayUnit(fakeCryptainer,
								new CryptainerToKeyMapping("", rs
										.getString("ckid"), 1),
								new ConfigDBToCryptainerKeyMapping(rs
										.getString(1), rs.getString(2), Long
										.parseLong(rs.getString(4)), Integer
										.parseInt(rs.getString(5))), keyname));
					} else {
						returnList.add(new SANCryptainerDisplayUnit(c,
								new CryptainerToKeyMapping(rs.getString("cryptainerid"), rs
										.getString("ckid"),
										getVersionGivenCryptIDANDCKID(rs
												.getString("cryptainerid"), rs
												.getString("ckid"))),
								new ConfigDBToCryptainerKeyMapping(rs
										.getString(1), rs.getString(2), Long
										.parseLong(rs.getString(4)), Integer
										.parseInt(rs.getString(5))), keyname));
					}				
				}
			}
			SANCryptainerDisplayUnit[] t = new SANCryptainerDisplayUnit[returnList
					.size()];
			SANCryptainerDisplayUnit[] sorted = (SANCryptainerDisplayUnit[]) returnList
					.toArray(t);
			// Sorted in descending order of port WWN through SANCryptainerComparator.
			Arrays.sort(sorted, new SANCryptainerComparator(
					SANCryptainer.ATTRIB_PORT_WWN,
					SANCryptainerComparator.DESCENDING_ORDER));
			return sorted;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all gcks.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Pool variant of the display listing. Before anything else, each row's key is resolved to an
	 * encrypted CryptainerKey under one of the ConfigDB's master keys, and its key material is put
	 * into the display unit.
	 */
	public PoolCryptainerDisplayUnit[] getPoolCryptainerDisplayUnitsGivenCDBID(
			final String configdbid, final String dfid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		String ckid = null;
		try {
			ArrayList returnList = new ArrayList();
			String q = new StringBuffer()
					.append(
							"SELECT * FROM configdbcktable LEFT JOIN cryptainercktable ON configdbcktable.ckid = cryptainercktable.ckid WHERE configdbid = '")
					.append(configdbid).append("' AND (dfid ='").append(dfid)
					.append("' OR dfid ='").append(DataFort.DFID_NULL_VALUE)
					.append("') ").toString();
			// The query text is the same join used by the other display-unit builders.
			stmt = parent.getDBManager().executeQuery(q);
			rs = stmt.getResultSet();
			rs.beforeFirst();

			while (rs.next()) {
				ckid = rs.getString("ckid");
				PoolCryptainerDisplayUnit pcdu = null;
				// Tries each master key of this ConfigDB in turn; null means no encrypted copy of
				// the key was found under any of them.
				CryptainerKey theKey = this.getCryptainerKeyGivenIDAndCDBID(
						ckid, configdbid);
				if (theKey == null) {
					// A key that cannot be resolved is logged and left out of the result, so the
					// returned array can be shorter than the number of mapping rows.
					parent
							.getAuditor()
							.log(
									Level.WARNING,
									new StringBuffer().append(
											"Could not get key for ckid = ")
											.append(ckid).append(
													" and configdbid = ")
											.append(configdbid).toString());
					continue;
				}
				
				// A null column 6 means no cryptainer is mapped to this key; the placeholder still
				// carries the resolved key material.
				if (null == rs.getString(6)) {
					// this is a crpytainerkey with no cryptainers associated
					// with it
					PoolCryptainer fakeCryptainer = new PoolCryptainer("", "",
							"", "", "", 0, 0, 0, 0);
					pcdu = new PoolCryptainerDisplayUnit(
							fakeCryptainer, new CryptainerToKeyMapping("", ckid, 1),
							new ConfigDBToCryptainerKeyMapping(rs
									.getString(1), rs.getString(2), Long
									.parseLong(rs.getString(4)), Integer
									.parseInt(rs.getString(5))),
							theKey.getKey(), "");
				} else {
					// normal case
					PoolCryptainer p = getPoolCryptainerInfoGivenCryptID(rs
							.getString("cryptainerid"));
					String keyname = getDescription(ckid);
					if (null == p) {
						// this is a crpytainerkey with no cryptainers
						// associated with it
						PoolCryptainer fakeCryptainer = new PoolCryptainer("", "",
								"", "", 0, 0, 0, 0);
						pcdu = new PoolCryptainerDisplayUnit(fakeCryptainer, new CryptainerToKeyMapping("", 
								ckid, 1), new ConfigDBToCryptainerKeyMapping(rs
								.getString(1), rs.getString(2), Long
								.parseLong(rs.getString(4)), Integer
								.parseInt(rs.getString(5))), theKey.getKey(), keyname);
					} else {
						// Real pool cryptainer: the mapping version is read from
						// cryptainercktable, and the key name comes from getDescription.
						pcdu = new PoolCryptainerDisplayUnit(p, new CryptainerToKeyMapping(rs
								.getString("cryptainerid"), ckid,
								getVersionGivenCryptIDANDCKID(rs
										.getString("cryptainerid"), ckid)),
								new ConfigDBToCryptainerKeyMapping(rs
										.getString(1), rs.getString(2), Long
										.parseLong(rs.getString(4)), Integer
										.parseInt(rs.getString(5))), theKey.getKey(),
										keyname);
					}
				}
				returnList.add(pcdu);
			}
			PoolCryptainerDisplayUnit[] t = new PoolCryptainerDisplayUnit[returnList
					.size()];
			PoolCryptainerDisplayUnit[] sorted = (PoolCryptainerDisplayUnit[]) returnList
					.toArray(t);
			// Sorted in descending order of pool label.
			Arrays.sort(sorted, new PoolCryptainerComparator(
					PoolCryptainer.ATTRIB_POOL_LABEL,
					PoolCryptainerComparator.DESCENDING_ORDER));
			return sorted;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all gcks. ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the ISCSICryptainers given a ConfigDB ID associated with them.
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return ISCSICryptainerDisplayUnit[]
	 * @throws BrilevelException
	 */

	public ISCSICryptainerDisplayUnit[] getISCSICryptainerDisplayUnitsGivenCDBID(
			final String configdbid, final String dfid) throws BrilevelException {
		// iSCSI variant of the display listing. Like the pool variant it resolves the key first,
		// but an unresolved key is skipped without logging, and the key material is the last
		// constructor argument.
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			ArrayList returnList = new ArrayList();
			String q = new StringBuffer()
					.append(
							"SELECT * FROM configdbcktable LEFT JOIN cryptainercktable ON configdbcktable.ckid = cryptainercktable.ckid WHERE configdbid = '")
					.append(configdbid).append("' AND (dfid ='").append(dfid)
					.append("' OR dfid ='").append(DataFort.DFID_NULL_VALUE)
					.append("') ").toString();
			// Writes the full query text to standard output on every call.
			System.out.println(new StringBuffer().append("query: ").append(q)
					.toString());
			stmt = parent.getDBManager().executeQuery(q);
			rs = stmt.getResultSet();
			rs.beforeFirst();

			while (rs.next()) {
				// A key with no encrypted copy under any of this ConfigDB's master keys is skipped
				// silently.
				CryptainerKey theKey = this.getCryptainerKeyGivenIDAndCDBID(
						rs.getString("ckid"), configdbid);
				if (theKey == null)
					continue;
				getCryptIDsGivenCKID(rs.getString("ckid"));
				// A null column 6 marks a key with no cryptainer mapping, which is shown with an
				// empty key name.
				if (null == rs.getString(6)) {
					// this is a crpytainerkey with no cryptainers associated
					// with it
					ISCSICryptainer fakeCryptainer = new ISCSICryptainer("", "",
							"", "", 0, 0, 0, 0);
					returnList.add(new ISCSICryptainerDisplayUnit(
							fakeCryptainer, new CryptainerToKeyMapping("", rs
									.getString("ckid"), 1),
							new ConfigDBToCryptainerKeyMapping(rs.getString(1),
									rs.getString(2), Long.parseLong(rs
											.getString(4)), Integer
											.parseInt(rs.getString(5))), "",
							theKey.getKey()));
				} else {
					// normal case
					String keyname = getDescription(rs.getString("ckid"));
					// A null result means the cryptainer lacks an iSCSI name row or property rows
					// in the iSCSI attribute range; such a row gets a placeholder with the key's
					// description.
					if (null == getISCSICryptainerInfoGivenCryptID(rs
							.getString("cryptainerid"))) {
						// this is a crpytainerkey with no cryptainers
						// associated with it
						ISCSICryptainer fakeCryptainer = new ISCSICryptainer("", "",
								"", "", 0, 0, 0, 0);
						returnList.add(new ISCSICryptainerDisplayUnit(
								fakeCryptainer, new CryptainerToKeyMapping("",
										rs.getString("ckid"), 1),
										new ConfigDBToCryptainerKeyMapping(rs
												.getString(1), rs.getString(2), Long
												.parseLong(rs.getString(4)), Integer
												.parseInt(rs.getString(5))), keyname,
												theKey.getKey()));
					} else {
						returnList
								.add(new ISCSICryptainerDisplayUnit(
										getISCSICryptainerInfoGivenCryptID(rs
												.getString("cryptainerid")),
										new CryptainerToKeyMapping(rs
												.getString("cryptainerid"), rs
												.getString("ckid"),
												getVersionGivenCryptIDANDCKID(rs
														.getString("cryptainerid"),
														rs.getString("ckid"))),
										new ConfigDBToCryptainerKeyMapping(rs
												.getString(1), rs.getString(2), Long
												.parseLong(rs.getString(4)), Integer
												.parseInt(rs.getString(5))),
										keyname, theKey.getKey()));
					}
				}
			}
			ISCSICryptainerDisplayUnit[] t = new ISCSICryptainerDisplayUnit[returnList
					.size()];
			ISCSICryptainerDisplayUnit[] sorted = (ISCSICryptainerDisplayUnit[]) returnList
					.toArray(t);
			// Sorted in descending order of cryptainer name.
			Arrays.sort(sorted, new ISCSICryptainerComparator(
					ISCSICryptainer.ATTRIB_CRYPTAINER_NAME,
					ISCSICryptainerComparator.DESCENDING_ORDER));
			return sorted;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all gcks.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the Cryptainer Key count given a ConfigDB ID
	 * 
	 * @param cdbid
	 *            ConfigDB ID
	 * 
	 * @return int
	 * @throws BrilevelException
	 */
	public int getCryptainerKeyCountGivenCDBID(final String cdbid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Takes every distinct master key ID mapped to the ConfigDB. An empty list throws on
			// dkids[0], and the caller gets BrilevelException.
			String[] dkids = getLatestMasterKeyIDGivenConfigDBID(cdbid);
			StringBuffer query = new StringBuffer().append(
					"SELECT * from encryptedcktable WHERE mkid = '").append(
					dkids[0]).append("'");
			// Adds one OR term per further master key; for IDs A and B the query ends "WHERE mkid
			// = 'A' OR mkid = 'B'".
			for (int i = 1; i < dkids.length; i++) {
				query.append(new StringBuffer()
						.append(" OR mkid = '")
						.append(dkids[i])
						.append("'")
						.toString());
			}
			stmt = parent.getDBManager().executeQuery(query.toString());
			rs = stmt.getResultSet();
			rs.last();
			// Counts encryptedcktable rows, not distinct keys, so a key encrypted under two of the
			// master keys counts twice.
			return rs.getRow();
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL error ckey count", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the Cryptainer count given a ConfigDB ID
	 * 
	 * @param cdbid
	 *            ConfigDB ID
	 * 
	 * @return int
	 * @throws BrilevelException
	 */
	public int getCryptainerCountGivenCDBID(final String cdbid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Joins the ConfigDB's key mappings to cryptainer mappings and to cryptainertable.
			// DISTINCT counts each cryptainer once even when several of its keys belong to this
			// ConfigDB.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT DISTINCT cryptainertable.cryptainerid FROM configdbcktable, cryptainercktable, cryptainertable WHERE configdbid = '").append(cdbid).append(
							"' AND configdbcktable.ckid = cryptainercktable.ckid ").append(
							"AND cryptainercktable.cryptainerid = cryptainertable.cryptainerid")
							.toString());
			rs = stmt.getResultSet();
			rs.last();
			return rs.getRow();
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL error crypt count", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the Cryptainer Keys given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return String array
	 * @throws BrilevelException
	 */
	public String[] getCryptainerKeyIDsGivenConfigDBID(
			final String configdbid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Returns the key ID of every configdbcktable row for this ConfigDB, whatever its
			// status or DataFort.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from configdbcktable WHERE configdbid = '")
							.append(configdbid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] ret = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = rs.getString("ckid");
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all kas.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	/**
	 * Gets the untranslated Cryptainer Keys given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return String array
	 * @throws BrilevelException
	 */
	public String[] getUntranslatedCryptainerKeyIDsGivenConfigDBID(
			final String configdbid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Keeps only rows whose status equals ConfigDBToCryptainerKeyMapping.STATUS_REAL.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from configdbcktable WHERE configdbid = '")
							.append(configdbid)
							.append("' AND status=")
							.append(Integer.toString(ConfigDBToCryptainerKeyMapping.STATUS_REAL))
							.toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] ret = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = rs.getString("ckid");
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all kas.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	/**
	 * Gets all Cryptainer Keys given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return CryptainerKey array
	 * @throws BrilevelException
	 */
	public CryptainerKey[] getAllCryptainerKeysGivenConfigDBID(
			final String configdbid) throws BrilevelException {
		// Resolves each mapped key ID through getCryptainerKeyGivenIDAndCDBID. The array has one
		// slot per ID, and a slot is null when no encrypted copy was found.
		String[] ckids = getCryptainerKeyIDsGivenConfigDBID(configdbid);
		CryptainerKey[] retVals = new CryptainerKey[ckids.length];
		for (int i = 0; i < ckids.length; i++) {
			retVals[i] = getCryptainerKeyGivenIDAndCDBID(ckids[i], configdbid);
		}
		return retVals;
	}

	/**
	 * Gets a Cryptainer Key given a ConfigDB ID and Cryptainer Key ID
	 * 
	 * @param ckid
	 *            Cryptainer Key ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return CryptainerKey
	 * @throws BrilevelException
	 */
	public CryptainerKey getCryptainerKeyGivenIDAndCDBID(final String ckid,
			final String configdbid) throws BrilevelException {

		try {
			// Master keys are tried in configdbmktable order, and the first one with a usable
			// encrypted copy wins. A warning is logged for each master key tried before that, and
			// null is returned when none matches or the ConfigDB has no master keys.
			String[] mkids = getMKIDsGivenConfigDBID(configdbid);
			for (int i = 0; i < mkids.length; i++) {
				BrilevelKey key = getBrilevelKeyGivenBothIDs(ckid, mkids[i]);
				if (key != null) {
					// The CryptainerKey records which master key produced the copy, so callers
					// know which key protects it.
					return (new CryptainerKey(ckid, mkids[i], key));
				} else {
					auditor.log(Level.WARNING,
							new StringBuffer().append("Could not find ckid: ")
									.append(ckid).append(" with mkid: ").append(
											mkids[i]).toString());
				}
			}
			return null;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			// Every failure other than BrilevelException, including SQL errors, is wrapped.
			throw new BrilevelException("SQL error...single ckid", e);
		}
	}

	/**
	 * Gets the latest Master Key ID given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return Master Key ID
	 * @throws BrilevelException
	 */
	public String[] getLatestMasterKeyIDGivenConfigDBID(final String configdbid)
			throws BrilevelException {

		// Keeps one mapping per master key ID, the one with the highest version, in a HashMap.
		long max = -1l;
		HashMap dks = new HashMap();
		String[] ids = null;
		ConfigDBToMasterKeyMapping[] mappings = getAllConfigDBToMasterKeyMappingsGivenConfigDBID(configdbid);
		for (int i = 0; i < mappings.length; i++) {
			ConfigDBToMasterKeyMapping possible = (ConfigDBToMasterKeyMapping) dks
					.get(mappings[i].getMasterKeyID());
			if (possible == null) {
				// The first mapping seen for a master key is stored as is; a later one replaces it
				// only when its version is strictly higher.
				dks.put(mappings[i].getMasterKeyID(), mappings[i]);
			} else {
				if (possible.getVersion() < mappings[i].getVersion())
					dks.put(mappings[i].getMasterKeyID(), mappings[i]);
			}
		}
		ids = new String[dks.size()];
		// Only the map's key set is returned: every distinct master key ID mapped to the ConfigDB,
		// in HashMap order. For rows (A,1), (A,3), (B,2) the result is {A, B}.
		ids = (String[]) dks.keySet().toArray(ids);
		return ids;
	}

	/**
	 * Gets the latest ConfigDB ID given a Master Key ID
	 * 
	 * @param mkid
	 *            Master Key ID
	 * 
	 * @return ConfigDB ID
	 * @throws BrilevelException
	 */
	public String getLatestConfigDBIDGivenMKID(final String mkid)
			throws BrilevelException {

		// Starts below every valid version, so a mapping with version 0 can still be picked.
		long max = -1l;
		String latestcdbid = null;
		ConfigDBToMasterKeyMapping[] mappings = getAllConfigDBToMasterKeyMappingsGivenMKID(mkid);
		for (int i = 0; i < mappings.length; i++) {
			// The strict comparison keeps the first mapping among equal versions; for versions 2,
			// 5, 5 the ConfigDB of the first 5 is returned. No mappings gives null.
			if (mappings[i].getVersion() > max) {
				latestcdbid = mappings[i].getConfigDBID();
				max = mappings[i].getVersion();
			}
		}

		return latestcdbid;
	}

	/**
	 * Gets all ConfigDB to Master Key Mappings given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return ConfigDBToMasterKeyMapping
	 * @throws BrilevelException
	 */
	public ConfigDBToMasterKeyMapping[] getAllConfigDBToMasterKeyMappingsGivenConfigDBID(
			final String configdbid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Lists every configdbmktable row for the ConfigDB, including each version of the same
			// master key.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from configdbmktable WHERE configdbid = '")
							.append(configdbid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			ConfigDBToMasterKeyMapping[] ret = new ConfigDBToMasterKeyMapping[rs
					.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				// The ConfigDB ID is taken from the argument; columns 2 and 3 give the master key
				// ID and the int version, the order insertConfigDBMKInfo writes them in.
				ret[index] = new ConfigDBToMasterKeyMapping(configdbid, rs
						.getString(2), rs.getInt(3));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL error getting masterkey mappings", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets all Master Key IDs given a ConfigDB ID
	 * 
	 * @param configdbid
	 *            ConfigDB ID
	 * 
	 * @return array of String
	 * @throws BrilevelException
	 */
	public String[] getMKIDsGivenConfigDBID(final String configdbid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// One ID per configdbmktable row, so a master key stored with several versions appears
			// several times. getCryptainerKeyGivenIDAndCDBID then tries it again with the same
			// outcome.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT mkid from configdbmktable WHERE configdbid = '")
							.append(configdbid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] ret = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new String(rs.getString(1));
				index++;
			}
			return ret;

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL error for gettin mkids", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets all ConfigDBtoMasterKeyMappings given a Master Key ID
	 * 
	 * @param mkid
	 *            Mastey Key ID
	 * 
	 * @return ConfigDBToMasterKeyMapping array
	 * @throws BrilevelException
	 */
	public ConfigDBToMasterKeyMapping[] getAllConfigDBToMasterKeyMappingsGivenMKID(
			final String mkid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Reverse lookup: every ConfigDB-to-master-key row for the given master key, read from
			// columns 1 to 3.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from configdbmktable WHERE mkid = '")
							.append(mkid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			ConfigDBToMasterKeyMapping[] ret = new ConfigDBToMasterKeyMapping[rs
					.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new ConfigDBToMasterKeyMapping(rs.getString(1), rs
						.getString(2), rs.getInt(3));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL error for getting masterk", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gets the Brilevel Key associated with a key ID
	 * 
	 * @param kid
	 *            key ID
	 * 
	 * @return Brilevel Key
	 * @throws BrilevelException
	 */
	public BrilevelKey getBrilevelKeyGivenID(final long kid) throws BrilevelException {
		BrilevelKey ret = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Loads one keytable row by numeric key ID; unlike getKeyArchiveGivenID, a missing row
			// gives null rather than an exception.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT * from keytable where kid=")
							.append(Long.toString(kid)).toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			if (rs.next()) {
				// Columns follow insertBrilevelKey: kid, algorithm version, flags, three
				// hex-encoded byte fields that stringToByteArray decodes, timestamp and meta text.
				ret = new BrilevelKey(rs.getLong(1), rs.getInt(2), rs.getInt(3),
						stringToByteArray(rs.getString(4)),
						stringToByteArray(rs.getString(5)),
						stringToByteArray(rs.getString(6)), rs.getLong(7), rs
								.getString(8));
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific ka.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Returns column 2 of the first encryptedcktable row for the key;
	 * insertCryptainerKeyMasterKeyMappingInfo fills that column with the master key ID. Any
	 * failure yields null instead of an exception.
	 */
	public String getDomainKey(final String ckid) {
		String result = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from encryptedcktable WHERE ckid ='")
							.append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			if (rs.next()) {
				result = rs.getString(2);
			}
			return result;
		} catch (Exception e) {
			return result;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	
	/**
	 * Gets the Brilevel key given a cryptainer key ID and master key ID
	 * 
	 * @param ckid
	 *            cryptainer key ID
	 * @param mkid
	 *            master key ID
	 * 
	 * @return BrilevelKey
	 * @throws BrilevelException
	 */
	public BrilevelKey getBrilevelKeyGivenBothIDs(final String ckid, final String mkid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// An encryptedcktable row links a key ID and a master key to a keytable entry through
			// the kid in column 3.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from encryptedcktable WHERE ckid ='")
							.append(ckid).append("' AND mkid='").append(mkid)
							.append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			// Returns the first linked keytable row that exists; rows pointing at a missing kid
			// are passed over, and null comes back when none resolves. Each candidate costs one
			// more query.
			while (rs.next()) {
				long kid = rs.getLong(3);
				BrilevelKey key = getBrilevelKeyGivenID(kid);
				if (key != null) {
					return key;
				}
			}
			return null;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific ka.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Lists the secrets stored for a master key; columns are secret ID, master key ID and quorum,
	 * as insertSecretInfo writes them.
	 */
	public Secret[] getSecretsGivenMasterKeyID(final String mkid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from secrettable WHERE mkid = '").append(
							mkid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			Secret[] ret = new Secret[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new Secret(rs.getLong(1), rs.getString(2), rs
						.getInt(3));
				index++;
			}
			return ret;

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all secrets.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Same as getSecretsGivenMasterKeyID but for several master keys in one query; an empty array
	 * throws on mkids[0], and the caller gets BrilevelException.
	 */
	public Secret[] getSecretsGivenMultipleMKIDs(final String[] mkids)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append(new StringBuffer().append(
					"SELECT * from secrettable WHERE mkid = '").append(
					mkids[0]).append("'").toString());
			for (int i = 1; i < mkids.length; i++) {
				query.append(new StringBuffer().append("").append(
						" OR  mkid = '").append(mkids[i]).append("'")
						.toString());
			}
			// substring(0) yields the whole buffer, the same text toString() would give.
			stmt = parent.getDBManager().executeQuery(query.substring(0));
			rs = stmt.getResultSet();
			rs.last();
			Secret[] ret = new Secret[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new Secret(rs.getLong(1), rs.getString(2), rs
						.getInt(3));
				index++;
			}
			return ret;

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all secrets.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Returns the numeric combination IDs of a secret from the older sharecombinationtable, whose
	 * column 1 holds the combination ID.
	 */
	public long[] getCombinationIDsGivenSecretID(final long secretid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from sharecombinationtable WHERE secretid = ")
							.append(Long.toString(secretid))
							.toString());
			rs = stmt.getResultSet();
			rs.last();
			long[] ret = new long[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {	
					ret[index] = rs.getLong(1);
					index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all combinations.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Counterpart for sharecombination_2_0table, where combination IDs are strings.
	 */
	public String[] getCombinationIDsGivenSecretID_2_0(final long secretid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from sharecombination_2_0table WHERE secretid = ")
							.append(Long.toString(secretid))
							.toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] ret = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {	
					ret[index] = rs.getString(1);
					index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all combinations.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Column 2 of sharecombinationtable holds the secret ID. An unknown combination leaves the
	 * cursor off any row, so reading it throws, and the caller gets BrilevelException.
	 */
	public long getSecretIDGivenCombinationID(final long combid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from sharecombinationtable WHERE combinationid = ")
							.append(Long.toString(combid)).toString());
			rs = stmt.getResultSet();
			rs.last();
			rs.beforeFirst();
			rs.next();
			long ret = rs.getLong(2);
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all combinations.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * String-ID overload for the 2_0 table; a missing combination fails the same way as the
	 * numeric overload.
	 */
	public long getSecretIDGivenCombinationID(final String combid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from sharecombination_2_0table WHERE combinationid ='").append(
							combid).append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			rs.next();
			long ret = rs.getLong(2);
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all combinations.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Lists every share of a numeric combination. Each row holds card ID, combination ID, card
	 * index and a hex-encoded share that is decoded to bytes.
	 */
	public SecretShareInfo[] getSecretShareInfoGivenCombinationID(
			final long combinationid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from secretsharestable WHERE combinationid = ")
									.append(Long.toString(combinationid))
									.toString());
			rs = stmt.getResultSet();
			rs.last();
			SecretShareInfo[] ret = new SecretShareInfo[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new SecretShareInfo(rs.getString(1), rs
						.getLong(2), rs.getInt(3), stringToByteArray(rs
						.getString(4)));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all shares.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * 2_0 shares have no card-index column; each is built from card ID, combination ID and decoded
	 * share, and tagged SecretShareInfo.CRYPTO_GEN_2.
	 */
	public SecretShareInfo[] getSecretShareInfoGivenCombinationID(
			final String combinationid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append("SELECT * from secretshares_2_0table WHERE combinationid = '")
									.append(combinationid)
									.append("'")
									.toString());
			rs = stmt.getResultSet();
			rs.last();
			SecretShareInfo[] ret = new SecretShareInfo[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new SecretShareInfo(rs.getString(1), rs
						.getString(2), stringToByteArray(rs.getString(3)),
						SecretShareInfo.CRYPTO_GEN_2);
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all shares.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Lists every older-format share held by one recovery card, whatever combination it belongs
	 * to.
	 */
	public SecretShareInfo[] getSecretShareInfoGivenRCID(final String rcid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from secretsharestable WHERE rcid = '")
							.append(rcid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			SecretShareInfo[] ret = new SecretShareInfo[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new SecretShareInfo(rs.getString(1), rs
						.getLong(2), rs.getInt(3), stringToByteArray(rs
						.getString(4)));
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all shares.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Lists every 2_0 share held by one recovery card.
	 */
	public SecretShareInfo[] getSecretShareInfoGivenRCID_2_0(final String rcid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from secretshares_2_0table WHERE rcid = '")
							.append(rcid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			SecretShareInfo[] ret = new SecretShareInfo[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = new SecretShareInfo(rs.getString(1), rs
						.getString(2), stringToByteArray(rs.getString(3)),
						SecretShareInfo.CRYPTO_GEN_2);
				index++;
			}
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error all shares.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Loads one card by ID; an unknown ID makes the column read throw, and the caller gets
	 * BrilevelException rather than null.
	 */
	public RecoveryCard getRecoveryCardGivenID(final String rcid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from rcardstable where rcid='").append(
							rcid).append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			rs.next();
			RecoveryCard ret = new RecoveryCard(rs.getString(1), rs.getString(2),
					rs.getString(3), rs.getString(4));
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific rcid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Existence test: moving to the last row of an empty result gives getRow() 0.
	 */
	public boolean isRecoveryCardPresent(final String rcid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from rcardstable where rcid='").append(
							rcid).append("'").toString());
			rs = stmt.getResultSet();

			rs.last();
			if (0 == rs.getRow())
				return false;
			else
				return true;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific rcid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Gathers the distinct cards that hold shares of a secret. The older tables are used when the
	 * secret has any combination there; otherwise the 2_0 tables are used, and the two are never
	 * merged.
	 */
	public RecoveryCard[] getNoRepeatRecoveryCards(final long secretid)
			throws BrilevelException {
		long[] combinationids = getCombinationIDsGivenSecretID(secretid);
		String[] combinationids_2_0 = getCombinationIDsGivenSecretID_2_0(secretid);
		ArrayList tempList = new ArrayList();
		
		if (combinationids.length != 0){
			for (int i = 0; i < combinationids.length; i++) {
				RecoveryCard[] temp = getRecoveryCardsGivenCombinationID(combinationids[i]);
				for (int j = 0; j < temp.length; j++) {
					boolean isPresent = false;
					// Linear scan for a card with an equal ID, compared case-sensitively. For
					// combinations {A,B} and {B,C} the result is A, B, C in first-seen order.
					for (int k = 0; k < tempList.size(); k++) {
						RecoveryCard r = (RecoveryCard) tempList.get(k);
						if (r.getID().equals(temp[j].getID())) {
							isPresent = true;
						}
					}
					if (!isPresent)
						tempList.add(temp[j]);
				}
			}
		}else{
			for (int i = 0; i < combinationids_2_0.length; i++) {
				RecoveryCard[] temp = getRecoveryCardsGivenCombinationID(combinationids_2_0[i]);
				for (int j = 0; j < temp.length; j++) {
					boolean isPresent = false;
					for (int k = 0; k < tempList.size(); k++) {
						RecoveryCard r = (RecoveryCard) tempList.get(k);
						if (r.getID().equals(temp[j].getID())) {
							isPresent = true;
						}
					}
					if (!isPresent)
						tempList.add(temp[j]);
				}
			}
		}	
		
		RecoveryCard[] theHack = new RecoveryCard[tempList.size()];
		return (RecoveryCard[]) tempList.toArray(theHack);
	}

	/**
	 * Merges the cards of every secret of a master key. Duplicates are detected here with a
	 * case-insensitive ID compare, unlike the exact compare inside getNoRepeatRecoveryCards.
	 */
	public RecoveryCard[] getRecoveryCardsGivenMKID(final String mkid)
			throws BrilevelException {
		Secret[] secrets = getSecretsGivenMasterKeyID(mkid);
		ArrayList tempList = new ArrayList();
		for (int i = 0; i < secrets.length; i++) {

			RecoveryCard[] temp = getNoRepeatRecoveryCards(secrets[i]
					.getSecretID());

			for (int j = 0; j < temp.length; j++) {
				boolean isPresent = false;
				for (int k = 0; k < tempList.size(); k++) {
					RecoveryCard r = (RecoveryCard) tempList.get(k);
					if (r.getID().equalsIgnoreCase(temp[j].getID())) {
						isPresent = true;
					}
				}
				if (!isPresent)
					tempList.add(temp[j]);
			}
		}
		RecoveryCard[] theHack = new RecoveryCard[tempList.size()];
		return (RecoveryCard[]) tempList.toArray(theHack);
	}

	/**
	 * Same merge as getRecoveryCardsGivenMKID, over the secrets of several master keys fetched in
	 * one query.
	 */
	public RecoveryCard[] getRecoveryCardsGivenMKIDs(final String[] mkids)
			throws BrilevelException {
		Secret[] secrets = getSecretsGivenMultipleMKIDs(mkids);
		ArrayList tempList = new ArrayList();
		for (int i = 0; i < secrets.length; i++) {

			RecoveryCard[] temp = getNoRepeatRecoveryCards(secrets[i]
					.getSecretID());

			for (int j = 0; j < temp.length; j++) {
				boolean isPresent = false;
				for (int k = 0; k < tempList.size(); k++) {
					RecoveryCard r = (RecoveryCard) tempList.get(k);
					if (r.getID().equalsIgnoreCase(temp[j].getID())) {
						isPresent = true;
					}
				}
				if (!isPresent)
					tempList.add(temp[j]);
			}
		}
		RecoveryCard[] theHack = new RecoveryCard[tempList.size()];
		return (RecoveryCard[]) tempList.toArray(theHack);
	}

	public Cryptainer getCryptainerInfoGivenCryptID(final String cryptid)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		ResultSet rs1 = null;
		Statement stmt1 = null;
		try {
			// First confirms the cryptainer exists and reads its name from cryptainertable column
			// 2; no row gives null.
			stmt1 = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from cryptainertable where cryptainerid='")
									.append(cryptid).append("'").toString());

			rs1 = stmt1.getResultSet();
			if (!rs1.next()) {
				return null;
			}
			String cryptainername = new String(rs1.getString(2));

			// Takes the property rows whose attribute IDs lie from the real-share ID to the status
			// ID, sorted by ID, so each row's position in params follows its attribute ID.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from cryptainerpropertiestable where cryptainerid='")
							.append(cryptid).append("' AND attributeid >= ")
							.append(Integer.toString(Cryptainer.ATTRIB_REAL_SHARE))
							.append(" AND attributeid <= ").append(
									Integer.toString(Cryptainer.ATTRIB_CRYPTAINER_STATUS))
							.append(" ORDER BY attributeid").toString());


			rs = stmt.getResultSet();
			rs.last();
			if (rs.getRow() == 0) {
				return null;
			}
			// The constructor below reads params[0] to params[7], so fewer than eight property
			// rows throw an index error, which is wrapped in BrilevelException. A missing
			// attribute shifts every later value into the wrong slot.
			String[] params = new String[rs.getRow()];

			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				params[index] = rs.getString(3);

				index++;
			}

			// The first six values are passed as strings; the last two are parsed as ints, and a
			// non-numeric value throws and is wrapped.
			Cryptainer ret = new Cryptainer(cryptid, cryptainername,
					params[0],
					params[1],
					params[2],
					params[3],
					params[4],
					params[5],
					Integer
							.parseInt(params[6]),
					Integer
							.parseInt(params[7]));
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific cryptid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs1.close();
				stmt1.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public SANCryptainer getSANCryptainerInfoGivenCryptID(final String cryptid)
			throws BrilevelException {
		SANCryptainer ret = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {

			// No cryptainertable lookup is done here. The cryptainer counts as SAN only if it has
			// property rows between the host-port-WWN and clear-text-end-LBA attribute IDs, and a
			// null result is what getKeyQueryReturnObjects treats as "not SAN".
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from cryptainerpropertiestable WHERE cryptainerid ='")
									.append(cryptid).append(
											"' AND attributeid >= ").append(Integer.toString(SANCryptainer.ATTRIB_HOST_PORT_WWN)).append(
													" AND attributeid <= ").append(
															Integer.toString(SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_END_LBA)).append(
																	" ORDER BY attributeid").toString());
			
			rs = stmt.getResultSet();
			rs.last();
			if (rs.getRow() == 0) {
				return null;
			}
			String[] params = new String[rs.getRow()];	
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				params[index] = rs.getString(3);
				index++;
			}

			// Needs eleven values in attribute order: four strings, three ints and four longs,
			// matching the eleven properties insertSANCryptainerInfo writes.
			ret = new SANCryptainer(cryptid, params[0],
					params[1], params[2],
					params[3], Integer.parseInt(params[4]),
					Integer.parseInt(params[5]), Integer.parseInt(params[6]), 
					Long.parseLong(params[7]), Long.parseLong(params[8]),Long.parseLong(params[9]), 
					Long.parseLong(params[10]));
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific cryptid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	public PoolCryptainer getPoolCryptainerInfoGivenCryptID(final String cryptid)
	throws BrilevelException {
		PoolCryptainer ret = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// The cryptainer counts as a pool cryptainer only if it has property rows between the
			// pool-label and cryptainer-type attribute IDs; none gives null.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from cryptainerpropertiestable WHERE cryptainerid ='")
									.append(cryptid).append(
											"' AND attributeid >= ").append(Integer.toString(PoolCryptainer.ATTRIB_POOL_LABEL)).append(
													" AND attributeid <= ").append(Integer.toString(PoolCryptainer.ATTRIB_CRYPTAINER_TYPE)).append(
													" ORDER BY attributeid").toString());
			
			rs = stmt.getResultSet();
			rs.last();
			if (rs.getRow() == 0) {
				return null;
			}
			String[] params = new String[rs.getRow()];
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				params[index] = rs.getString(3);
				index++;
			}
			// Takes values by position from the eight property rows insertPoolCryptainerInfo
			// writes; params[3] is not passed, params[4] and [7] are parsed as ints and params[5]
			// and [6] as longs.
			ret = new PoolCryptainer(cryptid, params[0], params[1], 
					params[2], Integer.parseInt(params[4]), 
					Integer.parseInt(params[7]),Long.parseLong(params[5]),
					Long.parseLong(params[6]));
			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific cryptid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}	

	public ISCSICryptainer getISCSICryptainerInfoGivenCryptID(final String cryptid)
			throws BrilevelException {
		ISCSICryptainer ret = null;
		ResultSet rs = null;
		Statement stmt = null;
		ResultSet rs1 = null;
		Statement stmt1 = null;
		try {
			// Like the generic loader, this one first reads the name from cryptainertable and
			// returns null when the cryptainer has no row there.
			stmt1 = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from cryptainertable where cryptainerid='")
									.append(cryptid).append("'").toString());

			rs1 = stmt1.getResultSet();
			if (!rs1.next()) {
				return null;
			}
			String cryptainername = new String(rs1.getString(2));

			// Loads property rows between the target-name and clear-text-end-LBA attribute IDs,
			// sorted by ID.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT * from cryptainerpropertiestable WHERE cryptainerid ='")
									.append(cryptid).append(
											"' AND attributeid >= ").append(Integer.toString(ISCSICryptainer.ATTRIB_TARGET_NAME)).append(
													" AND attributeid <= ").append(
															Integer.toString(ISCSICryptainer.ATTRIB_ISCSI_DISK_CLRTXT_END_LBA)).append(
																	" ORDER BY attributeid").toString());
			rs = stmt.getResultSet();
			rs.last();
			if (rs.getRow() == 0) {
				return null;
			}
			String[] params = new String[rs.getRow()];
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				params[index] = rs.getString(3);
				index++;
			}
			// Uses params[0] and [1] as strings and the cryptainertable name in third place;
			// params[2] is not passed, params[3] and [4] are parsed as ints and [5] and [6] as
			// longs, so at least seven rows are needed.
			ret = new ISCSICryptainer(cryptid, params[0],
					params[1], cryptainername, Integer.parseInt(params[3]),
					Integer.parseInt(params[4]), Long.parseLong(params[5]),Long.parseLong(params[6]));

			return ret;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific cryptid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rs1 != null)
					rs1.close();
				if (stmt1 != null)
					stmt1.close();
			} catch (SQLException e) {
			}			
		}
	}
	/**
	 * Returns column 3, the attribute value, of one property row. A missing row throws, and the
	 * caller gets BrilevelException.
	 */
	public String getCryptainerAttribute(final String cryptid, final int attributeid)
		throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent
			.getDBManager()
			.executeQuery(
					new StringBuffer()
							.append(
									"SELECT * from cryptainerpropertiestable WHERE cryptainerid ='")
							.append(cryptid).append("' AND  attributeid=")
							.append(attributeid).toString());


			rs = stmt.getResultSet();
			rs.beforeFirst();
			rs.next();
			return rs.getString(3);
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("error getting crypt attrib ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}			
		}
	}

	/**
	 * Returns one card per share of the combination, in share order. A share naming a card absent
	 * from rcardstable makes getRecoveryCardGivenID throw.
	 */
	public RecoveryCard[] getRecoveryCardsGivenCombinationID(
			final long combinationid) throws BrilevelException {
		SecretShareInfo[] ssinfo = getSecretShareInfoGivenCombinationID(
				combinationid);
		RecoveryCard[] ret = new RecoveryCard[ssinfo.length];
		for (int i = 0; i < ssinfo.length; i++) {
			ret[i] = getRecoveryCardGivenID(ssinfo[i].getRecoveryCardID());
		}
		return ret;
	}

	/**
	 * String overload that reads the 2_0 share table; otherwise identical.
	 */
	public RecoveryCard[] getRecoveryCardsGivenCombinationID(
			final String combinationid) throws BrilevelException {
		SecretShareInfo[] ssinfo = getSecretShareInfoGivenCombinationID(
				combinationid);
		RecoveryCard[] ret = new RecoveryCard[ssinfo.length];
		for (int i = 0; i < ssinfo.length; i++) {
			ret[i] = getRecoveryCardGivenID(ssinfo[i].getRecoveryCardID());
		}
		return ret;
	}

	/**
	 * Writes a secrettable row of secret ID, master key ID and quorum; any failure is wrapped.
	 */
	public void insertSecretInfo(final long secretid, final String mkid,
			final int quorum) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("secretid", Long
					.toString(secretid));
			dba.addAttribute("mkid", mkid);
			dba.addAttribute("quorum", Integer.toString(quorum), false);
			parent.getDBManager().update("secrettable", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * Returns the combination IDs shared by every given card. The first card's list supplies the
	 * candidates, and each is kept only if every other card's list also contains it.
	 */
	public long[] getCombinationIDsGivenRCIDs(final String[] rcids)
			throws BrilevelException {
		long[][] theCombos = new long[rcids.length][];
		ArrayList retVals = new ArrayList();
		try {
			for (int i = 0; i < rcids.length; i++) {
				theCombos[i] = getCombinationIDsGivenRCID(rcids[i]);
			}

			// An empty rcids array throws here on theCombos[0], and the caller gets
			// BrilevelException. For cards A {1,2,3}, B {2,3} and C {3,4}, only 3 passes.
			for (int j = 0; j < theCombos[0].length; j++) {
				boolean truthValue = true;
				for (int k = 1; k < rcids.length; k++) {
					// The non-short-circuit & evaluates every remaining card even after a miss;
					// the result is the same, only slower.
					truthValue = truthValue
							& BrilevelArrayUtils.isPresentInArray(
									theCombos[0][j], theCombos[k]);

				}
				if (truthValue) {
					retVals.add(new Long(theCombos[0][j]));
				}
			}
			// Unboxes the kept Longs into a primitive array in candidate order.
			long[] uglyHack = new long[retVals.size()];
			for (int i = 0; i < retVals.size(); i++) {
				uglyHack[i] = ((Long) retVals.get(i)).longValue();
			}
			return uglyHack;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * 2_0 counterpart with string IDs; it stops checking a candidate at the first card that lacks
	 * it.
	 */
	public String[] getCombinationIDsGivenRCIDs_2_0(final String[] rcids)
			throws BrilevelException {
		String[][] theCombos = new String[rcids.length][];
		ArrayList retVals = new ArrayList();
		try {
			for (int i = 0; i < rcids.length; i++) {
				theCombos[i] = getCombinationIDsGivenRCID_2_0(rcids[i]);
			}
			for (int j = 0; j < theCombos[0].length; j++) {
				boolean found = true;
				for (int k = 1; k < rcids.length; k++) {
					found =found &	 BrilevelArrayUtils.isPresentInArray(
									theCombos[0][j], theCombos[k]);
					if (!found){
						break;
					}
				}
				if (found) {
					retVals.add(new String(theCombos[0][j]));
				}
			}
			String[] uglyHack = new String[retVals.size()];
			for (int i = 0; i < retVals.size(); i++) {
				uglyHack[i] = ((String) retVals.get(i));
			}
			return uglyHack;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * Column 2 of secretsharestable holds the numeric combination ID, one entry per share the card
	 * holds.
	 */
	public long[] getCombinationIDsGivenRCID(final String rcid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * FROM secretsharestable WHERE rcid='")
							.append(rcid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			long[] ret = new long[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = rs.getLong(2);
				index++;
			}
			return ret;

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Column 2 of secretshares_2_0table holds the string combination ID. This method has no
	 * separate BrilevelException clause, so even that exception is wrapped again.
	 */
	public String[] getCombinationIDsGivenRCID_2_0(final String rcid)
			throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * FROM secretshares_2_0table WHERE rcid='").append(
							rcid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] ret = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				ret[index] = rs.getString(2);
				index++;
			}

			return ret;

		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Checks whether the given combination ID already exists in the LKM.
	 * 
	 * @param combid
	 *            Combination ID
	 * 
	 * @return does the combination ID already exist in the LKM
	 * @throws BrilevelException
	 */
	public boolean doesCombinationID_2_0AlreadyExistInLKM(final String combid)
			throws BrilevelException {
		// Existence test for a 2_0 combination ID, using the same last-row count as
		// isRecoveryCardPresent.
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from sharecombination_2_0table where combinationid='")
							.append(combid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			if (0 == rs.getRow())
				return false;
			else
				return true;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("SQL Error specific rcid.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Stores one older-format share: card ID, numeric combination ID, card index and share text.
	 */
	public void insertSecretShareInfo(final String rcid,
			final long combinationid, final int cardindex,
			final String secretShare) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("rcid", rcid);
			dba.addAttribute("combinationid", Long.toString(combinationid));
			dba.addAttribute("cardindex", Integer.toString(cardindex), false);
			dba.addAttribute("secretshare", secretShare, false);
			parent.getDBManager().update("secretsharestable", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * Links a numeric combination ID to its secret in sharecombinationtable.
	 */
	public void insertShareCombinationInfo(final long combinationid,
			final long secretid) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("combinationid", Long
					.toString(combinationid));
			dba.addAttribute("secretid", Long.toString(secretid), false);
			parent.getDBManager()
					.update("sharecombinationtable", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * 2_0 share row: card ID, string combination ID and share text, without a card index.
	 */
	public void insertSecretShareInfo(final String rcid,
			final String combinationid, final String secretShare)
			throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("rcid", rcid);
			dba.addAttribute("combinationid", combinationid);
			dba.addAttribute("secretshare", secretShare, false);
			parent.getDBManager().update("secretshares_2_0table", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * Links a string combination ID to its secret in sharecombination_2_0table.
	 */
	public void insertShareCombinationInfo(final String combinationid,
			final long secretid) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("combinationid", combinationid);
			dba.addAttribute("secretid", Long.toString(secretid), false);
			parent.getDBManager().update("sharecombination_2_0table", true, true,
					dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	/**
	 * Records each cryptainer currently mapped to the key as translated to the ConfigDB, one
	 * translatedcryptainerstable row per cryptainer. A key with no cryptainers writes nothing.
	 */
	public void insertTranslatedCryptainerGivenCryptainerKeyID(final String configdbid, final String ckid)
	throws BrilevelException {
		try {
			String[] cryptids = getCryptIDsGivenCKID(ckid);
			for (int i = 0; i < cryptids.length; i++) {
				DBAttributes dba = new DBAttributes("configdbid", configdbid);
				dba.addAttribute("cryptainerid", cryptids[i]);
				parent.getDBManager().update("translatedcryptainerstable", true, false,
						dba);
			}
		} catch (Exception e) {
			throw new BrilevelException("insertTranslatedCryptainerGivenCryptainerKeyID", e);
		}
}
	
	/**
	 * True when a translatedcryptainerstable row pairs this ConfigDB with this cryptainer.
	 */
	public boolean isCryptainerTranslatedToCDB(String configdbid, String cryptid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * from translatedcryptainerstable WHERE configdbid='").append(configdbid)
							.append("' AND cryptainerid='").append(cryptid)
							.append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			if (0 == rs.getRow())
				return false;
			else
				return true;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("trans crypt", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Removes the row matching both the ConfigDB and the cryptainer; only SQLException is caught
	 * and wrapped.
	 */
	public void deleteTranslatedCryptainer(String configdbid, String cryptid)
	throws BrilevelException {
		try {		
		parent.getDBManager().delete("translatedcryptainerstable", "configdbid", configdbid, "cryptainerid", cryptid);
		} catch (SQLException e) { 
			throw new BrilevelException(e);
		}
	}
	
	/**
	 * Writes the card's ID, label, user name and comment; getAllRecoveryCards and
	 * getRecoveryCardGivenID read them back by position.
	 */
	public void insertRecoveryCardInfo(final RecoveryCard rcinfo)
			throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("rcid", rcinfo.getID());
			dba.addAttribute("label", rcinfo.getLabel(), false);
			dba.addAttribute("username", rcinfo.getUserName(), false);
			dba.addAttribute("comment", rcinfo.getComment(), false);
			parent.getDBManager().update("rcardstable", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException(e);
		}
	}

	public long getBaseCombinationID() throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			// MAX over an empty table still returns one row holding NULL, which getLong reads as
			// 0, so an empty table gives 1. The else branch runs only if no row comes back at all.
			// A maximum of 41 gives 42.
			stmt = parent.getDBManager().executeQuery(
					"SELECT MAX(combinationid) FROM sharecombinationtable");
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				long t = rs.getLong(1);
				return t + 1;
			} else
				return 0;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("base", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

	}

	public long getNextKeyArchiveID() throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			// Next archive ID as MAX(kaid) + 1, with the same NULL-to-0 handling, so an empty
			// table gives 1.
			stmt = parent.getDBManager().executeQuery(
					"SELECT MAX(kaid) FROM keyarchivetable");
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				long t = rs.getLong(1);
				return t + 1;
			} else
				return 0;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("next", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

	}

	public long getNextSecretID() throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			// Next secret ID as MAX(secretid) + 1; an empty secrettable gives 1.
			stmt = parent.getDBManager().executeQuery(
					"SELECT MAX(secretid) FROM secrettable");
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				long t = rs.getLong(1);
				return t + 1;
			} else
				return 0;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(" next", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

	}
	
	public long getBaseKeyIDToUse() throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Next key ID as MAX(kid) + 1; an empty keytable gives 1.
			stmt = parent.getDBManager().executeQuery(
					"SELECT MAX(kid) FROM keytable");
			rs = stmt.getResultSet();

			if (rs.next() == true) {
				long t = rs.getLong(1);
				return t + 1;
			} else
				return 0;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("key", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public long getLatestVersionOfCDBIDAndMKID(final String configdbid,
			final String mkid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			
			long version = 0;
			// Returns the highest version over every configdbmktable row of the ConfigDB,
			// whichever master key the row names. No rows gives NULL, read as 0.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT MAX(version) FROM configdbmktable WHERE configdbid ='").append( configdbid).append("'").toString());
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				version = rs.getLong(1);
			} else
				version = 0;
			return version;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException( "latest version ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public long getLatestVersionOfCDBIDAndCKID(final String configdbid,
			final String ckid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			long version = 0;
			// Returns the highest version over every configdbcktable row for the key, across all
			// ConfigDBs and DataForts; none gives 0.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT MAX(version) FROM configdbcktable WHERE ckid ='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				version = rs.getLong(1);
			} else
				version = 0;
			return version;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException( "latest version ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public String[] getCDBIDsGivenCKID(final String ckid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			int index = 0;
			// Returns the ConfigDB ID (column 1) of each mapping row for the key, so a ConfigDB
			// mapped through several DataForts appears more than once.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT * FROM configdbcktable WHERE ckid ='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] rets = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				rets[index] = rs.getString(1);
				index++;
			}
			return rets;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("cdbids ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public String[] getCDBIDsGivenCKIDs(final String[] ckids)
			throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			int index = 0;
			StringBuffer query = new StringBuffer();
			// Builds one query ORing the key IDs; an empty array throws on ckids[0], and the
			// caller gets BrilevelException.
			query.append(new StringBuffer().append(
					"SELECT * FROM configdbcktable WHERE ckid ='").append(
					ckids[0]).append("'").toString());
			for (int i = 1; i < ckids.length; i++) {
				query.append(new StringBuffer().append(" OR ckid ='").append(
						ckids[i]).append("'").toString());
			}
			stmt = parent.getDBManager().executeQuery(query.toString());
			rs = stmt.getResultSet();
			rs.last();
			String[] rets = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				rets[index] = rs.getString(1);
				index++;
			}
			return rets;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("cdbids ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public int getRecoveryTypeGivenCKID(final String ckid) throws BrilevelException {
		// The initial 1999 is overwritten by the first ConfigDB's value and is returned again only
		// when a later DataFort disagrees.
		int type = 1999;
		// A key with no ConfigDB mapping makes cdbids[0] throw ArrayIndexOutOfBoundsException,
		// which is not wrapped here.
		String[] cdbids = getCDBIDsGivenCKID(ckid);
		DataFort df = parent.getCDBCatalog().getDataFortGivenID(parent.getCDBCatalog().getConfigDBBackupGivenID(cdbids[0]).getDataFortID());
		type = KeyTranslationWizard.decodeRecoveryType(df);
		for (int j = 1; j < cdbids.length; j++) {
			df = parent.getCDBCatalog().getDataFortGivenID(parent.getCDBCatalog().getConfigDBBackupGivenID(cdbids[j]).getDataFortID());
			// Each later DataFort's crypto flag must agree with the first type: 2.0 with 1502,
			// 2.0S with 1503, 3.0 DCC with 1504. If the first type is 1502 and a later DataFort
			// reports isCrypto2_0S, the method returns 1999.
			if ((df.isCrypto2_0() && type != 1502) || 
					(df.isCrypto2_0S() && type != 1503)||
					(df.isCrypto30DCC() && type != 1504)){
				return 1999;
			}		
		}
		return type;
	}
	
	public int getRecoveryTypeGivenCDBID(final String cdbid) throws BrilevelException {
		// Looks up the ConfigDB backup, then its DataFort, then decodes that DataFort's recovery
		// type.
		DataFort df = parent.getCDBCatalog().getDataFortGivenID(parent.getCDBCatalog().getConfigDBBackupGivenID(cdbid).getDataFortID());
		return KeyTranslationWizard.decodeRecoveryType(df);
	}

 	public long getLatestVersionOfCryptIDAndCKID(final String cryptainerid,
			final String ckid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			long version = 0;
			// Returns the highest version over every cryptainercktable row of the cryptainer,
			// whichever key the row names; none gives 0.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer().append("SELECT MAX(version) FROM cryptainercktable WHERE cryptainerid ='").append(cryptainerid).append("'").toString());
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				version = rs.getLong(1);
			} else
				version = 0;
			return version;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException( "latest version ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public int getVersionGivenCryptIDAndCKID(final String cryptainerid,
			final String ckid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {

			int version = 0;
			// Returns the int version of the first row for this cryptainer and key, or 0 when
			// there is none. getVersionGivenCryptIDANDCKID defaults to 1 instead.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer().append("SELECT version FROM cryptainercktable WHERE cryptainerid ='").append(cryptainerid).append("' AND ckid ='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			if (rs.next() == true) {
				version = rs.getInt(1);
			} else
				version = 0;
			return version;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException( "version ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public String[] getCryptIDsGivenCKID(final String ckid) throws BrilevelException {
		int index = 0;
		String[] retVal = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Returns column 1, the cryptainer ID, of every mapping row for the key; a key with no
			// mappings gives an empty array.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT * FROM cryptainercktable WHERE ckid='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			rs.last();
			retVal = new String[rs.getRow()];
			rs.beforeFirst();
			while (rs.next()) {
				retVal[index] = rs.getString(1);
				index++;
			}
			return retVal;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public long getVersionGivenCryptIDANDCKID(final String cryptid,
			final String ckid) throws BrilevelException {
		int index = 0;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * FROM cryptainercktable WHERE ckid='").append(
							ckid).append("' AND cryptainerid ='").append(cryptid).append("'").toString());
			rs = stmt.getResultSet();
			// After next() on an empty result, getRow() reports 0, which selects the default
			// version 1; otherwise column 3 holds the version.
			rs.next();
			long retVal = 0;
			if (rs.getRow() == 0) {
				// no mapping row found; default to version 1
				retVal = 1;
			} else {
				retVal = rs.getLong(3);
			}
			return retVal;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void insertCryptainerInfo(final Cryptainer crypt)
			throws BrilevelException {
		try {
			// Writes the name row, then eight property rows, each keyed by cryptainer ID and
			// attribute ID. getCryptainerInfoGivenCryptID reads them back as a contiguous,
			// ID-sorted range.
			DBAttributes dba = new DBAttributes("cryptainerid", crypt.getID());
			dba.addAttribute("cryptainername", crypt.getName(), false, true);
			parent.getDBManager().update("cryptainertable", true, true, dba);
			// The name and the four share and server names are written with the fourth flag set;
			// the info, share info, flags and status rows are written without it.
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_REAL_SHARE), crypt
					.getRealShareName(), true);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_REAL_SERVER), crypt
					.getRealServerName(), true);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_VIRTUAL_SHARE), crypt
					.getVirtualShareName(), true);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_VIRTUAL_SERVER), crypt
					.getVirtualServerName(), true);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_CRYPTAINER_INFO), crypt.getInfo(), false);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_SHARE_INFO), crypt.getShareInfo(), false);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_CRYPTAINER_FLAGS), Integer.toString(crypt.getFlags()), false);
			updateAttributeValue(crypt.getID(), Integer
					.toString(Cryptainer.ATTRIB_CRYPTAINER_STATUS), Integer.toString(crypt.getStatus()), false);
			
		} catch (Exception e) {
			throw new BrilevelException("insert cryptinfo error", e);
		}
	}
	
	/**
	 * Shorthand that writes the property without the prefix flag.
	 */
	private void updateAttributeValue(final String cryptainerID, final String attributeID, final String attributeValue) throws SQLException {
		updateAttributeValue(cryptainerID, attributeID, attributeValue, false);
	}
	
	private void updateAttributeValue(final String cryptainerID, final String attributeID, final String attributeValue, final boolean addUnicodePrefix) throws SQLException {
		// A property row is identified by cryptainer ID plus attribute ID, and the value is
		// written with the given prefix flag.
		DBAttributes dba = new DBAttributes("cryptainerid", cryptainerID);
		dba.addAttribute("attributeid", attributeID);
		dba.addAttribute("attributevalue", attributeValue, false, addUnicodePrefix);
		parent.getDBManager().update("cryptainerpropertiestable", true, true, dba);
	}

	public void insertISCSICryptainerInfo(final ISCSICryptainer crypt)
			throws BrilevelException {
		try {
			// Writes the iSCSI cryptainer's name row and seven property rows; the iSCSI loader
			// reads this range back by position.
			DBAttributes dba = new DBAttributes("cryptainerid", crypt.getID());
			dba.addAttribute("cryptainername", crypt.getName(), false);
			parent.getDBManager().update("cryptainertable", true, true, dba);
			
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_TARGET_NAME), crypt
					.getTargetName());
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_LUN), crypt.getLun());
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_CRYPTAINER_FLAGS), Integer.toString(crypt.getFlags()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_CRYPTAINER_STATUS), Integer.toString(crypt.getStatus()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_CRYPTAINER_TYPE), Integer.toString(crypt.getType()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_ISCSI_DISK_CLRTXT_START_LBA), Long.toString(crypt.getStartClrtxtLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(ISCSICryptainer.ATTRIB_ISCSI_DISK_CLRTXT_END_LBA), Long.toString(crypt.getEndClrtxtLBA()));
		} catch (Exception e) {
			throw new BrilevelException("insert cryptinfo error", e);
		}
	}

	/**
	 * Creates a cryptainertable row with an empty name, using update flags (true, false), unlike
	 * the (true, true) of the other cryptainertable writers.
	 */
	public void insertInfoIntoCryptainerTable(final String cryptid)
			throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("cryptainerid", cryptid);
			dba.addAttribute("cryptainername", "", false);
			parent.getDBManager().update("cryptainertable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException("insert cryptinfo error", e);
		}
	}

	/**
	 * Writes one arbitrary property row for a cryptainer without the prefix flag.
	 */
	public void insertCryptainerProperty(final String cryptid,
			final int attribid, final String attribvalue) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("cryptainerid", cryptid);
			dba.addAttribute("attributeid", Integer.toString(attribid));
			dba.addAttribute("attributevalue", attribvalue, false);
			parent.getDBManager().update("cryptainerpropertiestable", true,
					true, dba);

		} catch (Exception e) {
			throw new BrilevelException("insert cryptinfo error", e);
		}
	}

	public void insertSANCryptainerProperties(final SANCryptainer crypt)
			throws BrilevelException {
		try {
			// Writes an empty name row plus the eleven SAN properties that
			// getSANCryptainerInfoGivenCryptID reads by position. The writes are the same as
			// insertSANCryptainerInfo; only the error message differs.
			DBAttributes dba = new DBAttributes("cryptainerid", crypt.getID());
			dba.addAttribute("cryptainername", "", false);
			parent.getDBManager().update("cryptainertable", true, true, dba);
			
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_HOST_PORT_WWN), crypt
					.getHostPortWWN());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_PORT_WWN), crypt
					.getPortWWN());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_LUN), crypt.getLun());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_INFO), crypt.getInfo());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_FLAGS), Integer.toString(crypt.getFlags()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_STATUS), Integer.toString(crypt.getStatus()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_TYPE), Integer.toString(crypt.getType()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_START_LBA), Long.toString(crypt.getStartLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_END_LBA), Long.toString(crypt.getEndLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_START_LBA), Long.toString(crypt.getStartClrtxtLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_END_LBA), Long.toString(crypt.getEndClrtxtLBA()));
		} catch (Exception e) {
			throw new BrilevelException("insert sancryptpropinfo error", e);
		}
	}
	
	public void insertPoolCryptainerInfo(final PoolCryptainer crypt)
			throws BrilevelException {
		try {
			// Writes an empty name row plus the eight pool properties that
			// getPoolCryptainerInfoGivenCryptID reads back by position.
			DBAttributes dba = new DBAttributes("cryptainerid", crypt.getID());
			dba.addAttribute("cryptainername", "", false);
			parent.getDBManager().update("cryptainertable", true, true, dba);
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_POOL_LABEL), crypt
					.getPoolLabel());
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_MEDIA_LABEL), crypt
					.getMediaLabel());
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_POOL_NAME), crypt.getPoolName());
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_CRYPTAINER_FLAGS), Integer.toString(crypt.getFlags()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_CRYPTAINER_STATUS), Integer.toString(crypt.getStatus()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_KEY_EXPIRATION_DATE), Long.toString(crypt.getExpirationTimestamp()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_KEY_PURGE_DATE), Long.toString(crypt.getPurgeTimeStamp()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(PoolCryptainer.ATTRIB_CRYPTAINER_TYPE), Integer.toString(crypt.getType()));
		} catch (Exception e) {
			throw new BrilevelException("insert sancryptinfo error", e);
		}
	}
	
	
	public void insertSANCryptainerInfo(final SANCryptainer crypt)
			throws BrilevelException {
		try {
			// Same rows as insertSANCryptainerProperties, with its own error message.
			DBAttributes dba = new DBAttributes("cryptainerid", crypt.getID());
			dba.addAttribute("cryptainername", "", false);
			parent.getDBManager().update("cryptainertable", true, true, dba);
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_HOST_PORT_WWN), crypt
					.getHostPortWWN());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_PORT_WWN), crypt
					.getPortWWN());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_LUN), crypt.getLun());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_INFO), crypt.getInfo());
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_FLAGS), Integer.toString(crypt.getFlags()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_STATUS), Integer.toString(crypt.getStatus()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_CRYPTAINER_TYPE), Integer.toString(crypt.getType()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_START_LBA), Long.toString(crypt.getStartLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_END_LBA), Long.toString(crypt.getEndLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_START_LBA), Long.toString(crypt.getStartClrtxtLBA()));
			updateAttributeValue(crypt.getID(), Integer
					.toString(SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_END_LBA), Long.toString(crypt.getEndClrtxtLBA()));
		} catch (Exception e) {
			throw new BrilevelException("insert sancryptinfo error", e);
		}
	}
	public void insertCryptainerCKMappingInfo(final String cryptainerid,
			final String ckid, final long version) throws BrilevelException {
		try {
			// Maps a cryptainer to a key at a version; column 3 of this row is what the version
			// lookups read.
			DBAttributes dba = new DBAttributes("cryptainerid", cryptainerid);
			dba.addAttribute("ckid", ckid);
			dba.addAttribute("version", Long.toString(version), false);
			parent.getDBManager().update("cryptainercktable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertCryptainerCKMappingInfo", e);
		}
	}

	public void insertMasterKeyInfo(final String mkid) throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("mkid", mkid);
			// Registers a master key ID alone in masterkeytable.
			parent.getDBManager().update("masterkeytable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertMasterKeyInfo", e);
		}
	}

	public void insertCryptainerKeyInfo(final String ckid)
			throws BrilevelException {
		try {
			DBAttributes dba = new DBAttributes("ckid", ckid);
			// Registers a key ID alone in cryptainerkeytable.
			parent.getDBManager().update("cryptainerkeytable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertCryptainerKeyInfo", e);
		}
	}

	public void insertConfigDBMKInfo(final String configdbid, final String mkid,
			final long version) throws BrilevelException {
		try {
			// Maps a ConfigDB to a master key at a version; getLatestMasterKeyIDGivenConfigDBID
			// and the version lookups read these rows.
			DBAttributes dba = new DBAttributes("configdbid", configdbid);
			dba.addAttribute("mkid", mkid);
			dba.addAttribute("version", Long.toString(version), false);
			parent.getDBManager().update("configdbmktable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertConfigDBMKInfo", e);
		}
	}

	public void insertConfigDBCKMappingInfo(final String configdbid,
			final String dfid, final String ckid, final long version, final int status)
			throws BrilevelException {
		try {

			// Writes the ConfigDB, DataFort, key, version and status row through the generic
			// update first.
			DBAttributes dba = new DBAttributes("configdbid", configdbid);
			dba.addAttribute("dfid", dfid);
			dba.addAttribute("ckid", ckid);
			dba.addAttribute("version", Long.toString(version), false);
			dba.addAttribute("status", Integer.toString(status), false);
			parent.getDBManager().update("configdbcktable", true, false, dba);
			// The following UPDATE sets the status on every row matching ConfigDB, key and
			// DataFort, so the stored status equals the argument whatever the preceding update
			// call did with an existing row.
			parent.getDBManager()
					.executeUpdate(
							new StringBuffer()
									.append(
											"UPDATE configdbcktable SET status =").append(
											Integer.toString(status)).append(" WHERE configdbid ='").append(
											configdbid).append("' AND ckid ='").append(
											ckid).append("' AND dfid ='").append(
											dfid).append("'").toString());
		} catch (Exception e) {
			throw new BrilevelException("insertConfigDBCKMappingInfo", e);
		}
	}

	public void insertBrilevelKey(final long kid, final int algversion,
			final int flags, final byte[] key, final byte[] signature,
			final byte[] r1r2, final long timestamp, final String meta)
			throws BrilevelException {
		final int DA_KEY_FLAG_PURGE = 0x1;
		// Clears bit 0x1 before storing; flags 0x5 are stored as 0x4, and the other bits pass
		// unchanged.
		int aflags = flags  & (~DA_KEY_FLAG_PURGE);
		try {
			DBAttributes dba = new DBAttributes("kid", Long.toString(kid));
			dba.addAttribute("algversion", Integer.toString(algversion), false);
			// the purge flag is never stored
			dba.addAttribute("flags", Integer.toString(aflags), false);
			// Byte arrays are stored as lowercase hex text; a null array is stored as an empty
			// string, which stringToByteArray decodes to a zero-length array, not null.
			dba.addAttribute("dcrkey", stringify(key), false);
			dba.addAttribute("signature", stringify(signature), false);
			dba.addAttribute("r1r2", stringify(r1r2), false);
			dba.addAttribute("timestamp", Long.toString(timestamp), false);
			dba.addAttribute("meta", meta, false);
			parent.getDBManager().update("keytable", true, true, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertBrilevelKey", e);
		}
	}

	public void insertKeyArchiveInfo(final KeyArchive ka) throws BrilevelException {
		try {
			// Writes the archive's ID, master key ID, DataFort ID, name and time in the order the
			// archive readers expect.
			DBAttributes dba = new DBAttributes("kaid", Long.toString(ka
					.getID()));
			dba.addAttribute("mkid", ka.getMasterKeyID(), false);
			dba.addAttribute("dfid", ka.getDataFortID(), false);
			dba.addAttribute("name", ka.getName(), false);
			dba.addAttribute("time", Long.toString(ka.getTime()), false);
			parent.getDBManager().update("keyarchivetable", true, true, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertKeyArchiveInfo", e);
		}
	}
	
	public void insertDomainKeyEncryptorInfo(final String rpid, final String mkid, final byte[] key) throws BrilevelException {
		try {
			// Stores the hex-encoded key bytes under the rpid, with the mkid argument going into
			// the dkid column.
			DBAttributes dba = new DBAttributes("rpid", rpid);
			dba.addAttribute("dkid", mkid);
			dba.addAttribute("domainkey", stringify(key), false);
			parent.getDBManager().update("domainkeyencryptor_2_0table", true, true, dba);
		} catch (Exception e) {
			throw new BrilevelException("insertDomainKeyEncryptorInfo", e);
		}
	}
	
	public byte[] getEncryptedDomainKeyGivenDKID(final String dkid, final String rpkid) throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Fetches one encrypted value by both dkid and rpid; no row gives null, otherwise the
			// hex is decoded to bytes.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT domainkey FROM domainkeyencryptor_2_0table where dkid ='").append(dkid).append("' AND rpid ='").append(rpkid).append("'").toString());
			rs = stmt.getResultSet();
			if (!rs.next()) {
				return null;
			}
			return stringToByteArray(rs.getString("domainkey"));
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("getdomainenc", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public String[] getDKIDsGivenRPKID(final String rpkid) throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Returns null, not an empty array, when the rpid has no rows.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT * FROM domainkeyencryptor_2_0table where rpid ='").append(rpkid).append("'").toString());
			rs = stmt.getResultSet();
			if (!rs.next())
				return null;
			int i = 0;
			ArrayList t = new ArrayList();
			// do-while because the existence check above already moved onto the first row; column
			// 2 is the dkid.
			do {
				t.add(rs.getString(2));
			} while (rs.next());
			return (String[]) t.toArray(new String[t.size()]);
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("getdomainenc", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void insertCryptainerKeyMasterKeyMappingInfo(final String ckid,
			final String mkid, final long kid) throws BrilevelException {
		try {
			// Records that the key is encrypted under the master key as keytable entry kid; this
			// is the link getBrilevelKeyGivenBothIDs follows.
			DBAttributes dba = new DBAttributes("ckid", ckid);
			dba.addAttribute("mkid", mkid);
			dba.addAttribute("kid", Long.toString(kid));
			parent.getDBManager().update("encryptedcktable", true, false, dba);

		} catch (Exception e) {
			throw new BrilevelException(
					"insertCryptainerKeyMasterKeyMappingInfo", e);
		}
	}

	public boolean isCryptainerKeyPresentInAnyConfigDB(final String ckid)
			throws BrilevelException {
		Statement stmt = null;	
		ResultSet rs = null;
		try {
			// True as soon as any ConfigDB mapping row names the key.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT ckid FROM configdbcktable WHERE ckid ='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			if (rs.next() == true) {
				return true;
			} else
				return false;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("isckpresent error", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

	}

	public boolean isMasterKeyPresentInAnyConfigDB(final String mkid)
			throws BrilevelException {
		Statement stmt = null;	
		ResultSet rs = null;
		try {
			// True as soon as any ConfigDB mapping row names the master key.
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT mkid FROM configdbmktable WHERE mkid ='").append(mkid).append("'").toString());
			rs = stmt.getResultSet();
			rs.beforeFirst();
			if (rs.next() == true) {
				return true;
			} else
				return false;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("isckpresent error", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
		
	/**
	 * Removes a key's material: for each encrypted copy, the keytable row and every
	 * encryptedcktable row with that kid, then all cryptainer mappings of the key.
	 */
	private void deleteKey(String ckid) throws Exception {
		String s = new StringBuffer().append(
		"SELECT * from encryptedcktable WHERE ckid = '").append(ckid).append("'").toString();
		Statement st = parent.getDBManager().executeQuery(s);
		ResultSet rs = st.getResultSet();
		rs.beforeFirst();
		while (rs.next()) {
			long kid = rs.getLong("kid");
			parent.getDBManager().delete("keytable", "kid", Long.toString(kid));
			parent.getDBManager().delete("encryptedcktable", "kid", Long.toString(kid));
		}
		parent.getDBManager().delete("cryptainercktable", "ckid", ckid);
	}
	
	/**
	 * Removes a DataFort's key mappings. A key's material is deleted only when no other DataFort's
	 * mapping still uses it, and the mapping rows of this DataFort are always deleted.
	 */
	public void deleteKeys(String dfid) throws BrilevelException {
		try {
			String str = new StringBuffer().append(
					"SELECT * from configdbcktable WHERE dfid = '").append(dfid)
					.append("'").toString();

			Statement stmt = parent.getDBManager().executeQuery(str);
			ResultSet rs = stmt.getResultSet();
			rs.beforeFirst();
			while (rs.next()) {
				String ckid = rs.getString("ckid");
				if (ckid != null) {
					// only delete the key itself when no other DataFort uses it
					String str1 = new StringBuffer().append(
					"SELECT * from configdbcktable WHERE dfid != '").append(dfid).append("'").append(
					"AND ckid = '").append(ckid).append("'").toString();
					
					Statement s1 = parent.getDBManager().executeQuery(str1);
					ResultSet rs1 = s1.getResultSet();
					// first() is false when the other-DataFort query returned no row, which is the
					// only case where the key itself is deleted.
					if (!rs1.first()){
						deleteKey(ckid);
					}
					// The mapping row is removed after the key check, so the check still sees
					// other DataForts' rows as they were.
					String str2 = new StringBuffer().append(
							"DELETE from configdbcktable WHERE dfid = '").append(dfid)
							.append("'").append("AND ckid = '").append(ckid).append("'").toString();
					parent.getDBManager().executeUpdate(str2);
				}
			}
		} catch (Exception e) {
			// The error is printed to the console before being wrapped for the caller.
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new BrilevelException("Error deleting keys.", e);
		} finally {
		}
	}

	public void deleteAllDataFortInfoFromLTKM(String dfid) throws BrilevelException {
		// configdbcktable dfid
		// cryptainercktable ckid
		// cryptainerkeytable ckid
		// cryptainerpropertiestable cryptainerid

		// configdbmktable nothing to data fort
		// masterkeytable nothing to data fort
		// cryptainertable nothing to data fort

		try {
			// Keys go first, because deleteKeys finds them through configdbcktable rows of this
			// DataFort. Then the backup, DataFort, task and cluster rows keyed by the same ID are
			// removed.
			deleteKeys(dfid);
			
			parent.getDBManager().delete("configdbbackuptable", "dfid", dfid);
			parent.getDBManager().delete("dataforttable", "dfid", dfid);
			parent.getDBManager().delete("tasks", "datafortid", dfid);
			parent.getDBManager().delete("clusterinfotable", "dfid", dfid);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new BrilevelException("Error deleting DataFort information.", e);
		} finally {
		}
	}

	public void deleteAllMKIDInfoFromLTKM(String mkid) throws BrilevelException {
		/*
		 * masterkeytable mkid combo
		 */
		try {

			// DELETE KID/MKID
			// ENCRYPTEDCKTABLE MKID
			// KEYTABLE KID
			// SECRETSTABLE MKID
			// SECRETSHARESTABLE COMBINATION ID
			// SHARECOMBOTABLE COMBO ID
			// RCARDSTABLE 
			Secret[] secrets = getSecretsGivenMasterKeyID(mkid);
			for (int i = 0; i < secrets.length; i++) {
				long[] combids = getCombinationIDsGivenSecretID(secrets[i].getSecretID());
				for (int j = 0; j < combids.length; j++) {
					// For each older-format combination, its shares are deleted, then the
					// combination row, then the secret row.
					parent.getDBManager().delete("secretsharestable", "combinationid", Long.toString(combids[j]));
					parent.getDBManager().delete("sharecombinationtable", "combinationid", Long.toString(combids[j]));
				}
				parent.getDBManager().delete("secrettable", "secretid", Long.toString(secrets[i].getSecretID()));
			}
			for (int i = 0; i < secrets.length; i++) {
				// The same cleanup for the 2_0 share and combination tables; the secret row
				// deletion repeats here.
				String[] combids = getCombinationIDsGivenSecretID_2_0(secrets[i].getSecretID());				
				for (int j = 0; j < combids.length; j++) {
					parent.getDBManager().delete("secretshares_2_0table", "combinationid", combids[j]);
					parent.getDBManager().delete("sharecombination_2_0table", "combinationid", combids[j]);
				}
				parent.getDBManager().delete("secrettable", "secretid", Long.toString(secrets[i].getSecretID()));
			}
			
			parent.getDBManager().delete("masterkeytable", "mkid", mkid);
			// Key IDs are found through encryptedcktable, so they must be read before that table's
			// rows for this master key are deleted below.
			long[] kids = getBrilevelKeyIDGivenMKID(mkid);
			for (int j = 0; j < kids.length; j++) {
				parent.getDBManager().delete("keytable", "kid", Long.toString(kids[j]));
			}
			parent.getDBManager().delete("encryptedcktable", "mkid", mkid);

			// Afterwards, deletes every card that no longer holds a share in either share table.
			RecoveryCard[] rcards = this.getAllRecoveryCards();
			for (int i = 0; i < rcards.length; i++) {
				if (!isRecoveryCardPresentInSecretSharesTable(rcards[i]
						.getID())) {
					parent.getDBManager().delete("rcardstable", "rcid",
							rcards[i].getID());
				}
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; a BrilevelException from the helper lookups
			// propagates directly.
			throw new BrilevelException(e);
		} finally {
		}
	}

	public long[] getCombinationIDForRCIDs(RecoveryCard[] rcs)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		long[] retval = null;
		try {
					
			// Only two- or three-card sets are handled, each by self-joining the share table on
			// combination ID. Any other size returns null.
			if (rcs.length == 2) {
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretsharestable as t1, secretsharestable as t2 where t1.combinationid=t2.combinationid AND  t1.rcid='")
										.append(rcs[0].getID())
										.append("' AND t2.rcid='").append(
												rcs[1].getID()).append("'")
										.toString());
				rs = stmt.getResultSet();
				// The probe with next() distinguishes an empty result, which returns null rather
				// than an empty array; otherwise the count-and-rewind copy runs.
				if (rs.next()) {
					rs.last();
					retval = new long[rs.getRow()];
					rs.beforeFirst();
					int i = 0;
					while (rs.next()) {
						retval[i] = rs.getLong(1);
						i++;
					}
					return retval;
				} else {
					return null;
				}
			} else if (rcs.length == 3) {
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretsharestable as t1, secretsharestable as t2, secretsharestable as t3 where t1.combinationid = t2.combinationid AND t2.combinationid = t3.combinationid AND  t1.rcid ='")
										.append(rcs[0].getID()).append(
												"' AND t2.rcid ='").append(
												rcs[1].getID()).append(
												"' AND t3.rcid = '").append(
												rcs[2].getID()).append("'")
										.toString());
				rs = stmt.getResultSet();
				if (rs.next()) {
					rs.last();
					retval = new long[rs.getRow()];
					rs.beforeFirst();
					int i = 0;
					while (rs.next()) {
						retval[i] = rs.getLong(1);
						i++;
					}
					return retval;
				} else {
					return null;
				}

			} else {

				return null;
			}

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(
					"SQL Error. Check if cards are a combination.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * 2_0 counterpart of getCombinationIDForRCIDs, returning string combination IDs and the same
	 * null cases.
	 */
	public String[] getCombinationIDForRCIDs_2_0(RecoveryCard[] rcs)
	throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		String[] retval = null;
		try {
			if (rcs.length == 2) {
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretshares_2_0table as t1, secretshares_2_0table as t2 where t1.combinationid=t2.combinationid AND  t1.rcid='")
										.append(rcs[0].getID()).append(
												"' AND t2.rcid='").append(
												rcs[1].getID()).append("'")
										.toString());
				rs = stmt.getResultSet();				
				if (rs.next()) {
					rs.last();
					retval = new String[rs.getRow()];
					rs.beforeFirst();
					int i = 0;
					while (rs.next()) {
						retval[i] = rs.getString(1);
						i++;
					}
					return retval;
				} else {
					return null;
				}
			} else if (rcs.length == 3) {
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretshares_2_0table as t1, secretshares_2_0table as t2, secretshares_2_0table as t3 where t1.combinationid = t2.combinationid and t2.combinationid = t3.combinationid AND  t1.rcid ='")
										.append(rcs[0].getID()).append(
												"' AND t2.rcid ='").append(
												rcs[1].getID()).append("' AND t3.rcid = '").append(rcs[2].getID()).append("'")
										.toString());
				rs = stmt.getResultSet();
				if (rs.next()) {
					rs.last();
					retval = new String[rs.getRow()];
					rs.beforeFirst();
					int i = 0;
					while (rs.next()) {
						retval[i] = rs.getString(1);
						i++;
					}
					return retval;
				} else {
					return null;
				}

			} else
				return null;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(
					"SQL Error. Check if cards are a combination.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	
	public boolean areCardsInACombination(String[] rcids)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Checks the older share table first and, if it finds nothing, the 2_0 table; a hit in
			// either returns true. Sets of other sizes return false.
			if (rcids.length == 2) {
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretsharestable as t1, secretsharestable as t2 where t1.combinationid=t2.combinationid AND  t1.rcid='")
										.append(rcids[0]).append("' AND t2.rcid='").append(
												rcids[1]).append("'")
										.toString());
				rs = stmt.getResultSet();				
				rs.last();
				if (rs.getRow() != 0) {
					return true;
				}
				// The first statement is closed before the second query replaces it, so the
				// finally block only has to close the last one.
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				stmt = parent
				.getDBManager()
				.executeQuery(
						new StringBuffer()
								.append(
										"SELECT t1.combinationid from secretshares_2_0table as t1, secretshares_2_0table as t2 where t1.combinationid=t2.combinationid AND  t1.rcid ='")
								.append(rcids[0]).append("' AND t2.rcid ='").append(rcids[1]).append("'")
								.toString());
				rs = stmt.getResultSet();
				rs.last();
				if (rs.getRow() != 0) {
					return true;
				}	

			} else if (rcids.length == 3) {
				// Three-card form of the same two-table check.
				stmt = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT t1.combinationid from secretsharestable as t1, secretsharestable as t2, secretsharestable as t3 where t1.combinationid = t2.combinationid AND t2.combinationid = t3.combinationid AND  t1.rcid ='")
										.append(rcids[0]).append(
												"' AND t2.rcid ='").append(
												rcids[1]).append(
												"' AND t3.rcid = '").append(
												rcids[2]).append("'")
										.toString());
				rs = stmt.getResultSet();
				rs.last();
				if (rs.getRow() != 0) {
					return true;
				}	
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();


				stmt = parent
				.getDBManager()
				.executeQuery(
						new StringBuffer()
								.append(
										"SELECT t1.combinationid from secretshares_2_0table as t1, secretshares_2_0table as t2, secretshares_2_0table as t3 where t1.combinationid = t2.combinationid AND t2.combinationid = t3.combinationid AND  t1.rcid ='")
								.append(rcids[0]).append(
										"' AND t2.rcid ='").append(
												rcids[1]).append("' AND t3.rcid = '").append(
														rcids[2]).append("'")
														.toString());
				rs = stmt.getResultSet();
				rs.last();
				if (rs.getRow() != 0) {
					return true;
				}	

			}

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(
					"SQL Error. Check if cards are a combination.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return false;
	}

	
	public boolean isRecoveryCardPresentInSecretSharesTable(final String rcid) throws BrilevelException
	{
		Statement stmt = null;	
		ResultSet	rs = null;
		try {
			// Looks in the older share table first, then in the 2_0 table; false only when neither
			// holds a share for the card.
			stmt = parent.getDBManager().executeQuery(
						new StringBuffer()
							.append("SELECT * from secretsharestable where rcid='").append(rcid).append("'")
							.toString());
				rs = stmt.getResultSet();
				rs.last();
				if (rs.getRow() > 0){
					return true;
				}
				rs.close();
				stmt.close();
				stmt = parent.getDBManager().executeQuery(
						new StringBuffer()
							.append("SELECT * from secretshares_2_0table where rcid='").append(rcid).append("'")
							.toString());
				rs = stmt.getResultSet();
				rs.last();
				if (0 == rs.getRow()) {
					return false;
				}else {
					return true;
				}
			} catch (BrilevelException e) {
				throw e;
			} catch (Exception e) {
				throw new BrilevelException("SQL Error specific rcid.", e);
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				} catch (SQLException e) {
				}
			}			
	}

	/**
	 * True when a mapping row for another DataFort names the key. A null argument or any error
	 * gives false, and the error is printed to the console.
	 */
	private boolean isKeyShared(String dfid, String ckid) {
		boolean result = false;
		try {
			if (dfid == null || ckid == null)
				return false;
			String str1 = new StringBuffer().append(
			"SELECT * from configdbcktable WHERE dfid != '").append(dfid).append("'").append(
			"AND ckid = '").append(ckid).append("'").toString();
			Statement s1 = parent.getDBManager().executeQuery(str1);
			ResultSet rs1 = s1.getResultSet();
			if (rs1.first()){
				result = true;
			}
		} catch (Exception e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	public void deleteAllCryptainerKeyInfoFromLTKM(String ckid, String cdbid)
			throws BrilevelException {
		// Delegates with a null DataFort ID, which the three-argument form does not read.
		deleteAllCryptainerKeyInfoFromLTKM(null, ckid, cdbid);
	}
	
	public void deleteAllCryptainerKeyInfoFromLTKM(String dfid, String ckid, String cdbid)
			throws BrilevelException {
		try {
			// For each master key of the ConfigDB, deletes the key's encrypted copy under that
			// master key and the keytable entry it points to.
			String[] mkids = getMKIDsGivenConfigDBID(cdbid);
			for (int i = 0; i < mkids.length; i++) {
				BrilevelKey k = getBrilevelKeyGivenBothIDs(ckid, mkids[i]);
				if (k != null) {
					long kid = k.getKeyID();
					parent.getDBManager().delete("encryptedcktable", "ckid",
							ckid, "mkid", mkids[i]);
					parent.getDBManager().delete("keytable", "kid",
							Long.toString(kid));
				}
			}
			// Cryptainers are found through cryptainercktable, so this lookup must run before
			// those mapping rows are deleted below. Each cryptainer's row, properties and
			// translation record for this ConfigDB are removed.
			String[] cryptids = getCryptIDsGivenCKID(ckid);
			if (cryptids != null) {
				for (int i = 0; i < cryptids.length; i++) {
					parent.getDBManager().delete("cryptainertable",
							"cryptainerid", cryptids[i]);
					parent.getDBManager().delete("cryptainerpropertiestable",
							"cryptainerid", cryptids[i]);
					parent.getDBManager().delete("translatedcryptainerstable",
							"configdbid", cdbid, "cryptainerid", cryptids[i]);
				}
			}
			
			
			parent.getDBManager().delete("cryptainercktable", "ckid", ckid);
			// insertKeyNameInfo and insertKeyPurgeInformation store key properties with the key ID
			// in the cryptainerid column, so this clears them.
			parent.getDBManager().delete("cryptainerpropertiestable",
					"cryptainerid", ckid);
			// Only this ConfigDB's mapping is removed; mappings of the key to other ConfigDBs
			// stay.
			parent.getDBManager().delete("configdbcktable", "ckid", ckid,
					"configdbid", cdbid);

		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("delete ck ", e);
		}
	}

	public void deleteAllCryptainerKeyInfoFromLTKM0(String dfid, String ckid, String cdbid)
	throws BrilevelException {
		ResultSet rs = null;
		Statement stmt = null;	
		try {
			boolean transact = false;
			// Drops this ConfigDB's mapping first, then checks whether any configdbcktable row
			// still names the key.
			parent.getDBManager().delete("configdbcktable", "ckid", ckid,
			"configdbid", cdbid);
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append("SELECT * from configdbcktable WHERE ckid='").append(ckid).append("'").toString());
			rs = stmt.getResultSet();
			// When no mapping row remains, only the encrypted copies and key rows under this
			// ConfigDB's master keys are removed. When rows remain, the cryptainer, property,
			// translation and mapping rows are removed instead.
			if (!rs.next()) {
			String[] mkids = getMKIDsGivenConfigDBID(cdbid);
			for (int i = 0; i < mkids.length; i++) {
				BrilevelKey k = getBrilevelKeyGivenBothIDs(ckid, mkids[i]);
				if (k != null) {
					long kid = k.getKeyID();
					parent.getDBManager().delete("encryptedcktable", "ckid",
							ckid, "mkid", mkids[i]);
					parent.getDBManager().delete("keytable", "kid",
							Long.toString(kid));
				}
			}
			} else {
				rs.close();
				stmt.close();
				String[] cryptids = getCryptIDsGivenCKID(ckid);
				if (cryptids != null) {
					for (int i = 0; i < cryptids.length; i++) {
						parent.getDBManager().delete("cryptainertable",
								"cryptainerid", cryptids[i]);
						parent.getDBManager().delete("cryptainerpropertiestable",
								"cryptainerid", cryptids[i]);
						parent.getDBManager().delete("translatedcryptainerstable",
								"configdbid", cdbid, "cryptainerid", cryptids[i]);
					}
				}
				parent.getDBManager().delete("cryptainercktable", "ckid", ckid);
				parent.getDBManager().delete("cryptainerpropertiestable",
						"cryptainerid", ckid);
			}
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("delete ck ", e);
		}	finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}		
	}
	
	public long[] getBrilevelKeyIDGivenCKID(final String ckid)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * FROM encryptedcktable WHERE ckid ='")
							.append(ckid).append("'").toString());
			// Column 3 of encryptedcktable is the key ID; every encrypted copy of the key
			// contributes one entry.
			rs = stmt.getResultSet();
			rs.last();
			long[] returns = new long[rs.getRow()];
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				returns[index] = rs.getLong(3);
				index++;
			}
			rs.close();
			stmt.close();
			return returns;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public long[] getBrilevelKeyIDGivenMKID(final String mkid)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = parent.getDBManager().executeQuery(
					new StringBuffer().append(
							"SELECT * FROM encryptedcktable WHERE mkid ='")
							.append(mkid).append("'").toString());
			// Key IDs of every encrypted copy made under the master key; deleteAllMKIDInfoFromLTKM
			// uses them to remove keytable rows.
			rs = stmt.getResultSet();
			rs.last();
			long[] returns = new long[rs.getRow()];
			rs.beforeFirst();
			int index = 0;
			while (rs.next()) {
				returns[index] = rs.getLong(3);
				index++;
			}
			rs.close();
			stmt.close();
			return returns;
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public KeyQueryReturnObject[] getKeyQueryReturnObjects(
			final String[] mkids, final String ckid, final String hostwwn, final String portwwn,
			final String lun, final long startTimestamp, final long endTimestamp, final String iSCSIName, final String poolLabel,
			final String mediaLabel) throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {			
			ArrayList returnList = new ArrayList(1000);
			StringBuffer queryString = new StringBuffer();
			// Joins each keytable row to its encrypted copies; the filters appended later narrow
			// this set.
			queryString
					.append("SELECT * from keytable, encryptedcktable WHERE encryptedcktable.kid = keytable.kid AND (");
			// At least one master key ID is required; an empty array throws here, and the caller
			// gets BrilevelException.
			queryString.append(
					new StringBuffer()
							.append(" mkid = '")
							.append(mkids[0])
							.append("' ")
							.toString());
			for (int k = 1; k < mkids.length; k++) {
				queryString.append(new StringBuffer()
						.append(" OR mkid = '")
						.append(mkids[k])
						.append("'")
						.toString());
			}
			queryString.append(")");
			// Time bounds are applied in SQL against keytable.timestamp; printDate reads the value
			// as seconds.
			if (startTimestamp != LTKMQuery.NOT_SPECIFIED) {
				System.out.println("startTimestamp");
				printDate(startTimestamp);
				Long l = new Long(startTimestamp);
				queryString.append(new StringBuffer().append(" AND keytable.timestamp >= ").append(l.toString()).toString());
			}
			if (endTimestamp != LTKMQuery.NOT_SPECIFIED) {
				System.out.println("endTimestamp");
				printDate(endTimestamp);
				Long l = new Long(endTimestamp);
				queryString.append(new StringBuffer().append(" AND keytable.timestamp <= ").append(l.toString()).toString());
			}
			if (ckid != null) {
				queryString
						.append(new StringBuffer()
								.append(" AND encryptedcktable.ckid ='")
								.append(ckid)
								.append("'")
								.toString());
			}
			stmt = parent.getDBManager().executeQuery(queryString.substring(0));
			rs = stmt.getResultSet();
			rs.beforeFirst();

			// True when no cryptainer or time filter is given. In that case every key row is
			// returned with every cryptainer, since the master key and key filters were already
			// applied in SQL.
			boolean returnAll = (hostwwn == null) && (portwwn == null)
					&& (lun == null)
					&& (startTimestamp == LTKMQuery.NOT_SPECIFIED)
					&& (endTimestamp == LTKMQuery.NOT_SPECIFIED)
					&& (iSCSIName == null) && (poolLabel == null) && (mediaLabel == null);

			while (rs.next()) {

				// Columns 1 to 8 come from keytable in insertBrilevelKey order; columns 9 and 10
				// are the key ID and master key ID of encryptedcktable.
				long rs_kid = rs.getLong(1);
				int rs_alg = rs.getInt(2);
				int rs_flags = rs.getInt(3);
				String rs_dcrkeystring = rs.getString(4);
				String rs_signaturestring = rs.getString(5);
				String rs_r1r2string = rs.getString(6);
				long rs_timestamp = rs.getLong(7);
				String rs_metastring = rs.getString(8);
				String rs_ckid = rs.getString(9);
				String rs_mkid = rs.getString(10);

				String[] cryptids = getCryptIDsGivenCKID(rs_ckid);

				// A key with no cryptainers is returned once, with no cryptainer objects, unless
				// some cryptainer filter was given.
				if ((cryptids.length == 0) && (hostwwn == null)
						&& (portwwn == null) && (lun == null)
						&& (iSCSIName == null) && (mediaLabel == null) && (poolLabel == null)) {
					// No cryptainers, but nothing specified for cryptainer
					// parameters.

					returnList.add(new KeyQueryReturnObject(
							new BrilevelKey(rs_kid, rs_alg, rs_flags,
									stringToByteArray(rs_dcrkeystring),
									stringToByteArray(rs_signaturestring),
									stringToByteArray(rs_r1r2string),
									rs_timestamp, rs_metastring), null, null, null, new String(
											rs_ckid), new String(rs_mkid)));
				}

				// A key can be returned once per cryptainer. Each cryptainer must pass three type
				// tests in turn, SAN, iSCSI and pool; a test passes when that loader returns null,
				// or when returnAll is true, or when every given filter for that type matches and
				// some filter is set.
				for (int i = 0; i < cryptids.length; i++) {

					// See if this key is for a FC cryptainer. If we have a null
					// result,
					// it could be for any kind of cryptainer, unless we're
					// looking
					// iSCSI or pool keys.
					SANCryptainer test = getSANCryptainerInfoGivenCryptID(cryptids[i]);
					// Any time bound counts as a set filter, so a time-only query passes every
					// type test. With only a host WWN given and an iSCSI cryptainer that the SAN
					// loader returns null for, the iSCSI test fails because no iSCSI filter or
					// time bound is set, and that row is dropped.
					if (test == null || returnAll
							|| (((hostwwn == null) || (test.getHostPortWWN()
									.equalsIgnoreCase(hostwwn)))
									&& ((portwwn == null) || (test
											.getPortWWN().equalsIgnoreCase(
													portwwn))) && ((lun == null) || (test
													.getLun()
													.equalsIgnoreCase(lun)))
													&& ((hostwwn != null)
															|| (portwwn != null)
															|| (lun != null)
															|| (startTimestamp != LTKMQuery.NOT_SPECIFIED) || (endTimestamp != LTKMQuery.NOT_SPECIFIED)))) {

						// See if this key is for a iSCSI cryptainer. If we have
						// a
						// null
						// result, it could be for any kind of cryptainer,
						// unless
						// we're looking fc or pools.
						ISCSICryptainer iscsitest = this
								.getISCSICryptainerInfoGivenCryptID(cryptids[i]);
						// String matches ignore case; the LUN filter applies to both SAN and iSCSI
						// cryptainers.
						if (iscsitest == null
								|| returnAll
								|| (((iSCSIName == null) || (iscsitest
										.getTargetName()
										.equalsIgnoreCase(iSCSIName))) && ((lun == null) || (iscsitest
												.getLun()
												.equalsIgnoreCase(lun)))
												&& ((iSCSIName != null)
														|| (lun != null)
														|| (startTimestamp != LTKMQuery.NOT_SPECIFIED) || (endTimestamp != LTKMQuery.NOT_SPECIFIED)))) {


							// See if this key is for a pool cryptainer. If we
							// have a
							// null
							// result, it could be for any kind of cryptainer,
							// unless
							// we're looking fc or iSCSI.
							PoolCryptainer pooltest = this
									.getPoolCryptainerInfoGivenCryptID(cryptids[i]);
							if (pooltest == null
									|| returnAll
									|| (((poolLabel == null) || (pooltest
											.getPoolLabel()
											.equalsIgnoreCase(poolLabel))) && ((mediaLabel == null) || (pooltest
													.getMediaLabel()
													.equalsIgnoreCase(mediaLabel)))
													&& ((poolLabel != null)
															|| (mediaLabel != null)
															|| (startTimestamp != LTKMQuery.NOT_SPECIFIED) || (endTimestamp != LTKMQuery.NOT_SPECIFIED)))) {

								// Each object carries whichever of the three loaders found a
								// match; the others are null.
								returnList.add(new KeyQueryReturnObject(new BrilevelKey(rs_kid,
										rs_alg, rs_flags, stringToByteArray(rs_dcrkeystring),
										stringToByteArray(rs_signaturestring),
										stringToByteArray(rs_r1r2string),
										rs_timestamp, rs_metastring), test, iscsitest, pooltest, new String(rs_ckid),
										new String(rs_mkid)));
							}
						}
					}
				}
			}
			rs.close();
			stmt.close();

			// The result count is printed to standard output on each call.
			System.out
					.println(new StringBuffer()
							.append("KeyCatalog.getKeyQueryReturnObjects(), returnList.size() = ")
							.append(returnList.size()).toString());
			return (KeyQueryReturnObject[]) returnList
					.toArray(new KeyQueryReturnObject[returnList.size()]);
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void deleteTapeKeysExpiredAfterGivenTime(final long time)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Divides milliseconds by 1000 before comparing with attribute 406 values; a time of
			// 5,000,500 ms compares against 5000. Values of 0 or less are never selected.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT t1.ckid FROM cryptainercktable as t1, cryptainerpropertiestable as t2 WHERE t1.cryptainerid = t2.cryptainerid AND t2.attributeid = 406 AND t2.attributevalue >0 AND t2.attributevalue <= ").append(
											new Long(time / 1000L).toString())
									.toString());
			rs = stmt.getResultSet();
			while (rs.next()) {
				// Each selected key is removed from every ConfigDB that maps it, through
				// deleteAllCryptainerKeyInfoFromLTKM.
				String[] theCDBIDs = getCDBIDsGivenCKID(rs.getString(1));
				for (int i = 0; i < theCDBIDs.length; i++)
					deleteAllCryptainerKeyInfoFromLTKM(rs.getString(1),
							theCDBIDs[i]);
			}
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("Error deleting expired pool keys.", e);
		} finally {

			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void insertKeyNameInfo(final String ckid, final String name)
			throws BrilevelException {
		try {
			// The name is stored as a property row whose cryptainerid column holds the key ID;
			// getKeyName reads it back.
			DBAttributes dba = new DBAttributes("cryptainerid", ckid);
			dba.addAttribute("attributeid", Integer
					.toString(CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME));
			dba.addAttribute("attributevalue", name, false);
			parent.getDBManager().update("cryptainerpropertiestable", true,
					true, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertKeyNameInfo", e);
		}
	}

	public void insertKeyPurgeInformation(final String ckid,
			final String timestamp) throws BrilevelException {
		try {
			// The purge timestamp is stored the same way, under the key ID and the purge-timestamp
			// attribute.
			DBAttributes dba = new DBAttributes("cryptainerid", ckid);
			dba.addAttribute("attributeid", Integer
					.toString(CryptainerKey.ATTRIB_CRYPTAINERKEY_PURGE_TIMESTAMP));
			dba.addAttribute("attributevalue", timestamp, false);
			parent.getDBManager().update("cryptainerpropertiestable", true,
					true, dba);

		} catch (Exception e) {
			throw new BrilevelException("insertKeyPurgeInformation", e);
		}
	}

	/**
	 * Runs any query and returns the named column of the first row. No row or any failure gives
	 * null; failures are printed to the console rather than thrown.
	 */
	public String getString(final String query, final String tag) {
		Statement stmt = null;

		ResultSet rs = null;
		try {
			stmt = parent.getDBManager().executeQuery(query);

			rs = stmt.getResultSet();

			if (rs.next()) {
				String result = rs.getString(tag);
				return result;
			} else
				return null;

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Returns an empty string instead of null when the key has no name row.
	 */
	public String getKeyName(final String ckid) {
		String keyname = getString(new StringBuffer().append(
				"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
				.append(ckid).append("' AND attributeid=").append(
						Integer.toString(CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME)).toString(),
				"attributevalue");
		if (keyname == null)
			keyname = "";
		return keyname;
	}

	/**
	 * Follows the first mapping row of the key to its DataFort and returns that DataFort's name;
	 * null when either lookup finds nothing. Errors never surface, because getString swallows
	 * them.
	 */
	public String getDataFortName(String ckid) throws BrilevelException {
		String dfid;
		String dfname;
		String result = null;
		dfid = getString(new StringBuffer().append(
				"SELECT * from configdbcktable WHERE ckid='")
				.append(ckid).append("'").toString(), "dfid");
		if (dfid != null) {
			dfname = getString(new StringBuffer().append(
					"SELECT * from dataforttable WHERE dfid='").append(dfid)
					.append("'").toString(), "dfname");
			result = dfname;
		}
		return result;
	}

	/**
	 * ConfigDB ID of the first mapping row for the key, or null.
	 */
	public String getConfigDBID(String ckid) {
		String configdbid = getString(new StringBuffer().append(
				"SELECT * from configdbcktable WHERE ckid='")
				.append(ckid).append("'").toString(), "configdbid");
		return configdbid;
	}
	public String getDescription(String ckid) throws BrilevelException {
		String cryptainerid;
		String realserver;
		String realshare;
		String cryptainer;
		String result = null;
		String cryptainerInfo;

		// Uses only the first cryptainer mapped to the key; a key with no cryptainer falls back to
		// its DataFort name, or an empty string.
		cryptainerid = getString(new StringBuffer().append(
				"SELECT * from cryptainercktable WHERE ckid='")
				.append(ckid).append("'").toString(), "cryptainerid");
		if (cryptainerid != null) {
			realserver = getString(new StringBuffer().append(
					"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
					.append(cryptainerid).append("' AND attributeid=").append(
							Integer.toString(Cryptainer.ATTRIB_REAL_SERVER)).toString(),
					"attributevalue");
			// No real-server attribute means a block or tape cryptainer; the SAN or pool
			// description is tried first, then the iSCSI one, and the result may be null.
			if (realserver == null) {
				// FC
				result = getDescriptionSAN(cryptainerid);
				if (result == null) {
					// iSCSI
					result = getDescriptionISCSI(cryptainerid);
				}
				return result;
			}
			realshare = getString(new StringBuffer().append(
					"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
					.append(cryptainerid).append("' AND attributeid=").append(
							Integer.toString(Cryptainer.ATTRIB_REAL_SHARE)).toString(),
					"attributevalue");
			if (realshare == null) {
				realshare = "";
			}
			cryptainerInfo = getString(new StringBuffer()
			.append("SELECT * from cryptainerpropertiestable WHERE cryptainerid='").append(cryptainerid).append("' AND attributeid="
					).append(Integer.toString(SANCryptainer.ATTRIB_CRYPTAINER_INFO)).toString(), "attributevalue");
			if (cryptainerInfo == null){
				cryptainerInfo ="";
			}
			cryptainer = getString(new StringBuffer().append(
					"SELECT * from cryptainertable WHERE cryptainerid='")
					.append(cryptainerid).append("'").toString(),
					"cryptainername");
			if (cryptainer == null) {
				cryptainer = "";
			} else if (cryptainer.startsWith("/")) {
				cryptainer = cryptainer.substring(1, cryptainer.length());
			}
			// A share containing '/' gives "server:share/name", for example
			// "fs1:/export/data/proj". Otherwise a UNC path is built, such as \\fs1\data\proj for
			// server fs1, share data and name /proj.
			if (realshare.indexOf('/') != -1) {
				result = new StringBuffer().append(realserver).append(":")
						.append(realshare).append("/").append(cryptainer)
						.toString();
			} else {
				result = new StringBuffer().append("\\\\").append(realserver)
						.append("\\").append(realshare).append("\\").append(
								cryptainer).toString();
			}
		} else {
			result = this.getDataFortName(ckid);
			if (result == null)
				result = "";
		}
		return result;

	}

	/**
	 * Reads five properties and builds a pool or SAN label; when none exist the result is null, so
	 * the caller tries iSCSI next.
	 */
	private String getDescriptionSAN(final String cryptainerid) {
		String result = null;
		String hostwwn;
		String wwn;
		String lun;
		String pool;
		String media;

		pool = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
						.append(cryptainerid).append("' AND attributeid=").append(
								Integer.toString(PoolCryptainer.ATTRIB_POOL_LABEL))
						.toString(), "attributevalue");
		media = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
						.append(cryptainerid).append("' AND attributeid=").append(
								Integer.toString(PoolCryptainer.ATTRIB_MEDIA_LABEL))
						.toString(), "attributevalue");
		hostwwn = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
						.append(cryptainerid).append("' AND attributeid=").append(
								Integer.toString(SANCryptainer.ATTRIB_HOST_PORT_WWN))
						.toString(), "attributevalue");
		wwn = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
						.append(cryptainerid).append("' AND attributeid=").append(
								Integer.toString(SANCryptainer.ATTRIB_PORT_WWN))
						.toString(), "attributevalue");
		lun = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='")
						.append(cryptainerid).append("' AND attributeid=").append(
								Integer.toString(SANCryptainer.ATTRIB_LUN))
						.toString(), "attributevalue");

		if ((pool != null) || (media != null) || (hostwwn != null)
				|| (wwn != null) || (lun != null)) {
			// A pool label becomes the result, with ":" and the media label added when the media
			// label is not empty.
			if (pool != null) {
				result = pool;
				if (media != null && !media.equals("")){
					result = result.concat(new StringBuffer().append(":").append(media).toString());
				}
			}
			// A host WWN replaces any pool text with "wwn (lun) hostwwn", using empty strings for
			// missing parts; for W, 3 and H the result is "W (3) H". A WWN or LUN without a host
			// WWN or pool label leaves the result null.
			if (hostwwn != null) {
				if (wwn == null)
					wwn = "";
				if (lun == null)
					lun = "";
				result = new StringBuffer().append(wwn).append(" (").append(lun).append(") ").append(hostwwn).toString();
			}
		}
		return result;
	}

	private String getDescriptionISCSI(final String cryptainerid) {
		String result = null;
		String target;
		String lun;

		target = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='").append(
						cryptainerid).append("' AND attributeid=").append(
						Integer.toString(ISCSICryptainer.ATTRIB_TARGET_NAME)).toString(),
				"attributevalue");
		lun = getString(
				new StringBuffer().append(
						"SELECT * from cryptainerpropertiestable WHERE cryptainerid='").append(
						cryptainerid).append("' AND attributeid=").append(
						Integer.toString(ISCSICryptainer.ATTRIB_LUN)).toString(),
				"attributevalue");
		

		// Produces "target (lun)" when either part exists, with an empty string for the missing
		// one; null otherwise.
		if (target != null || lun != null) {
			if (target == null)
				target = "";
			if (lun == null)
				lun = "";
			result = new StringBuffer().append(target).append(" (").append(lun).append(")").toString();
		}
		return result;
	}
	
	public String getParentKeyName(String mkid) {
		String result = null;
		String configdbid;
		String dfid;
		String dfname;
		// Follows a chain of first rows: master key to ConfigDB, ConfigDB to DataFort, DataFort to
		// name. Any missing link gives null.
		configdbid = getString(new StringBuffer().append(
				"SELECT * from configdbmktable WHERE mkid='").append(
				mkid).append("'").toString(), "configdbid");
		if (configdbid != null) {
			dfid = getString(new StringBuffer().append(
					"SELECT * from configdbcktable WHERE configdbid='").append(
					configdbid).append("'").toString(), "dfid");
			if (dfid != null) {
				dfname = getString(new StringBuffer().append(
						"SELECT * from dataforttable WHERE dfid='").append(dfid)
						.append("'").toString(), "dfname");
				result = dfname;
			}
		}
		return result;
	}

	public void deleteKeysAfterGivenTime(final long time, final long attribute)
			throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		Statement statement0 = null;
		ResultSet rs0 = null;
		try {
			// Walks every key mapping and checks whether the key has the given attribute with a
			// value in (0, time/1000]. Each matching property row triggers the removal of that key
			// from that mapping's ConfigDB.
			stmt = parent.getDBManager().executeQuery(
					"SELECT * from configdbcktable");
			rs = stmt.getResultSet();
			while (rs.next()) {
				// Column 1 is the ConfigDB ID and column 3 the key ID; column 2 is read and
				// discarded.
				String configdbid = rs.getString(1);
				rs.getString(2);
				String ckid = rs.getString(3);
				statement0 = parent
						.getDBManager()
						.executeQuery(
								new StringBuffer()
										.append(
												"SELECT cryptainerid from cryptainerpropertiestable WHERE cryptainerid = '")
										.append(ckid).append("' AND attributeid = ")
										.append(attribute).append(
												" AND attributevalue >").append(
												0).append(
												" AND attributevalue <= ")
										.append(
												new Long(time / 1000L)
														.toString())
										.toString());
				rs0 = statement0.getResultSet();
				while (rs0.next()) {
					deleteAllCryptainerKeyInfoFromLTKM(ckid, configdbid);
				}
					}
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("Error deleting keys to be purged.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rs0 != null)
					rs0.close();
				if (statement0 != null)
					statement0.close();
			} catch (SQLException e) {
			}
		}
	}
	public void deleteKeysToBePurgedAfterGivenTime(final long time)
		throws BrilevelException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Property rows with attribute 910 and a value in (0, time/1000] name keys. Their
			// cryptainerid values are used as key IDs, which matches how insertKeyPurgeInformation
			// stores key properties.
			stmt = parent
					.getDBManager()
					.executeQuery(
							new StringBuffer()
									.append(
											"SELECT cryptainerid from cryptainerpropertiestable WHERE attributeid = 910 AND attributevalue >0 AND attributevalue <= ").append(
											new Long(time / 1000L).toString())
									.toString());
			rs = stmt.getResultSet();
			while (rs.next()) {
				String[] theCDBIDs = getCDBIDsGivenCKID(rs.getString(1));
				for (int i = 0; i < theCDBIDs.length; i++)
					deleteAllCryptainerKeyInfoFromLTKM(rs.getString(1),
							theCDBIDs[i]);				
				}
		} catch (BrilevelException e) {
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("Error deleting keys to be purged.", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
		
	public void validateDB() throws BrilevelException {
		DatabaseManager dbm = parent.getDBManager();
		// Only the secret-share cleanup runs; cleanKeyTable and cleanCKTable are separate public
		// methods.
		cleanSecretSharesTable(dbm);
	}

	public void cleanSecretSharesTable(DatabaseManager dbm)
	throws BrilevelException {
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = dbm.executeQuery("SELECT * from secretsharestable");
			resultSet = statement.getResultSet();
			resultSet.beforeFirst();
			HashMap keys = new HashMap();
			// First pass: rows with the same card ID and share text are duplicates. The row with
			// the larger numeric combination ID is kept and the other is deleted.
			while (resultSet.next()) {
				String rcid = resultSet.getString(1);
				String combinationid = resultSet.getString(2);
				String secretshare = resultSet.getString(4);

				String hashKey = new StringBuffer().append(rcid).append(
						secretshare).toString();
				String oldCombinationID = (String) keys.get(hashKey);
				// For combination IDs 7 then 4, the map keeps 7 and row 4 is deleted. For 4 then
				// 7, the map moves to 7 and row 4 is still the one deleted. If an ID is not
				// numeric, the row stored earlier is deleted.
				if (oldCombinationID == null) {
					keys.put(hashKey, combinationid);
				} else {
					try {
						long id = Long.parseLong(combinationid);
						long oid = Long.parseLong(oldCombinationID);
						if (id > oid) {
							// newer time
							keys.put(hashKey, combinationid);
						} else {
							oldCombinationID = combinationid;
						}
					} catch (Exception e) {
					}
					String transaction = "DELETE FROM secretsharestable WHERE ";
					transaction = new StringBuffer().append(transaction).append(
					"rcid='").append(rcid).append("' AND ")
					.toString();
					transaction = new StringBuffer().append(transaction).append(
					"combinationid='").append(oldCombinationID).append(
					"' AND ").toString();
					transaction = new StringBuffer().append(transaction).append(
					"secretshare='").append(secretshare).append("'")
					.toString();
					dbm.executeUpdate(transaction);
				}					
			}
			resultSet.close();
			statement.close();
			
			// Second pass: collects every combination ID still referenced by a share.
			statement = dbm.executeQuery("SELECT * from secretsharestable");
			resultSet = statement.getResultSet();
			resultSet.beforeFirst();
			StringBuffer set = null;
			while (resultSet.next()) {
				if (set == null) {
					set = new StringBuffer(resultSet.getString(2));				
				} else {
					set.append(",");
					set.append(resultSet.getString(2));
				}
			}
			resultSet.close();
			statement.close();
			
			// Deletes combination rows no share references. The IDs are listed unquoted in the NOT
			// IN list, and when no shares remain nothing is deleted.
			if (set != null) {
				String sql = new StringBuffer().append("DELETE from sharecombinationtable where combinationid NOT IN (").append(set.toString()).append(")").toString();
				dbm.executeUpdate(sql);
			}

		} catch (BrilevelException e) {
		} catch (Exception e) {
			parent.getAuditor().log(Level.WARNING, "", e);
		} finally {
			try {
				resultSet.close();
				statement.close();
			} catch (SQLException e) {
			}
		}
	}

	public void cleanKeyTable(DatabaseManager dbm) throws BrilevelException {
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = dbm.executeQuery("SELECT * from keytable");
			resultSet = statement.getResultSet();
			resultSet.beforeFirst();
			HashMap keys = new HashMap();
			// Rows with identical encrypted key text are duplicates; the highest numeric kid is
			// kept. For kids 12 then 9, row 9 is deleted.
			while (resultSet.next()) {
				String kid = resultSet.getString(1);
				String dcrkey = resultSet.getString(4);

				String hashKey = dcrkey;
				String oldkid = (String) keys.get(hashKey);
				if (oldkid == null) {
					keys.put(hashKey, kid);
				} else {
					try {
						long id = Long.parseLong(kid);
						long oid = Long.parseLong(oldkid);
						if (id > oid) {
							// newer time
							keys.put(hashKey, kid);
						} else {
							oldkid = kid;
						}
					} catch (Exception e) {
					}
					dbm.delete("keytable", "dcrkey", dcrkey, "kid", oldkid);
				}
			}
		} catch (BrilevelException e) {
		} catch (Exception e) {
			parent.getAuditor().log(Level.WARNING, "", e);
		} finally {
			try {
				resultSet.close();
				statement.close();
			} catch (SQLException e) {
			}
		}
	}

	public void cleanCKTable(DatabaseManager dbm) throws BrilevelException {
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = dbm.executeQuery("SELECT * from encryptedcktable");
			resultSet = statement.getResultSet();
			resultSet.beforeFirst();
			HashMap keys = new HashMap();
			// A key ID plus master key ID pair with more than one encrypted copy keeps the copy
			// with the highest numeric kid; the others are deleted one by one as they are met.
			while (resultSet.next()) {
				String ckid = resultSet.getString(1);
				String mkid = resultSet.getString(2);
				String kid = resultSet.getString(3);

				String hashKey = new StringBuffer().append(ckid).append(mkid)
						.toString();
				String oldkid = (String) keys.get(hashKey);
				if (oldkid == null) {
					keys.put(hashKey, kid);
				} else {
					try {
						long id = Long.parseLong(kid);
						long oid = Long.parseLong(oldkid);
						if (id > oid) {
							// newer time
							keys.put(hashKey, kid);
						} else {
							oldkid = kid;
						}
					} catch (Exception e) {
					}
					String transaction = "DELETE FROM encryptedcktable WHERE ";
					transaction = new StringBuffer().append(transaction).append(
							"ckid='").append(ckid).append("' AND ").toString();
					transaction = new StringBuffer().append(transaction)
							.append("mkid='").append(mkid).append("' AND ")
							.toString();
					transaction = new StringBuffer().append(transaction)
							.append("kid='").append(oldkid).append("'")
							.toString();
					dbm.executeUpdate(transaction);
				}
			}
		} catch (BrilevelException e) {
		} catch (Exception e) {
			parent.getAuditor().log(Level.WARNING, "", e);
		} finally {
			try {
				resultSet.close();
				statement.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public String getTime(final String ckid, int attribute)
	throws BrilevelException {
	Statement stmt = null;

	ResultSet rs = null;
	try {
		// Returns the value column of one property row for the key and attribute, with the
		// attribute ID quoted. No row or any error gives null.
		stmt = parent
				.getDBManager()
				.executeQuery(
						new StringBuffer()
								.append(
										"SELECT * from cryptainerpropertiestable where cryptainerid='").append(
										ckid).append("'").append(
										" AND attributeid='").append(attribute).append("'")
								.toString());

		rs = stmt.getResultSet();

		if (rs.next()) {
			String time = rs.getString(3);
			return time;
		} else
			return null;

	} catch (Exception e) {
		return null;
	} finally {
		try {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
	}
}

	// Auxillary, Convenience methods
		static public String stringify(byte[] barray) {
		// Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives "0aff" and a null
		// array gives an empty string.
		if (barray == null) {
			return "";
		}
		StringBuffer retval = new StringBuffer(barray.length);
		for (int i = 0; i < barray.length; i++) {
			int val = unsignedByte(barray[i]);
			retval.append(hexDigits(val >> 4, 1));
			retval.append(hexDigits(val & 0xf, 1));
		}
		String s = retval.toString();
		return s;
	}

	static public String stringify(byte b) {
		// Masking with 0xff turns a negative byte into 0 to 255 before it is split into high and
		// low nibbles.
		int val = 0xff & b;
		String retval = new StringBuffer().append("").append(hexDigits(val >> 4, 1)).append(hexDigits(val & 0xf, 1)).toString();
				
		return retval;
	}

	static public int unsignedByte(byte b) {
		// Sign-free value of a byte: -1 becomes 255.
		return 0xff & b;
	}

	static public byte[] stringToByteArray(String inp) {
		// Null or the literal text "null" gives null; an empty string gives a zero-length array.
		if (inp == null || inp.equals("null")) {
			return null;
		}
		// Two characters make one byte; with an odd length the last character is ignored.
		int len = inp.length() / 2;
		byte[] retval = new byte[len];
		int is = 0;
		for (int i = 0; i < len; i++) {
			// High nibble shifted left 4, then low nibble added. For "ff", 15 << 4 casts to -16
			// and adding 15 gives -1, that is 0xFF. A non-hex character throws
			// NumberFormatException.
			retval[i] = (byte) (Byte.parseByte(inp.substring(is, is + 1), 16) << 4);

			is++;
			retval[i] += Byte.parseByte(inp.substring(is, is + 1), 16);
			is++;
		}
		return retval;
	}

	static public String hexDigits(int value, int length) {
		String hex = Integer.toHexString(value);
		StringBuffer buf = new StringBuffer();
		// Left-pads with zeros up to the requested width: value 5 with width 3 gives "005". A
		// longer hex value is never truncated.
		while (buf.length() + hex.length() < length) {
			buf.append("0");
		}
		return new StringBuffer().append(buf.toString()).append(hex).toString();
	}
	
	static public void printDate(long ticks) {
		Long l = new Long(ticks);
		Date d = new Date();
		// Ticks are read as seconds and scaled to milliseconds. The month is printed 1-based
		// because Calendar months start at 0, and the default time zone applies.
		d.setTime(l * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		System.out.println(new StringBuffer().append("ticks = ").append(ticks).toString());
		System.out.println(new StringBuffer().append(cal.get(Calendar.YEAR)).append(" ").append(cal.get(Calendar.MONTH) + 1).append(" ").append(cal.get(Calendar.DAY_OF_MONTH)).append(" ").append(cal.get(Calendar.HOUR_OF_DAY)).append(" ").append(cal.get(Calendar.MINUTE)).append(" ").append(cal.get(Calendar.SECOND)).toString());
	}
	
	/**
	 * Inner class: it purges through theKC but logs through the enclosing catalog's parent.
	 */
	public class ExpiredKeysCleanupTask extends TimerTask {
		private KeyCatalog theKC;

		public ExpiredKeysCleanupTask(KeyCatalog kc) {
			theKC = kc;
		}

		public void run() {
			try {
				// Both purges receive the same current time in milliseconds. An exception from the
				// first skips the second, a BrilevelException is dropped silently, and other
				// errors are logged as warnings.
				long currentTime = System.currentTimeMillis();
				theKC
				.deleteTapeKeysExpiredAfterGivenTime(currentTime);
				theKC.deleteKeysToBePurgedAfterGivenTime(currentTime);
			} catch (BrilevelException e) {
			} catch (Exception e) {
				parent.getAuditor().log(Level.WARNING, "", e);
			}
		}
	}

	static public void main(String[] args) {
		try {
			// Builds a system with a null argument and prints the next secret ID from its
			// database.
			KeyCatalog test = new KeyCatalog(new LTKMSystem(null));
			System.out.println(new StringBuffer().append("The next secret id ").append(test.getNextSecretID()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the parent LTKM
	 */
	public LTKMSystem getParent() {
		// Returns the LTKMSystem given to the constructor.
		return parent;
	}
	
}
