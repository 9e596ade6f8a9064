package com.brilevel.ltkm;

import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

// PLACEHOLDER (issue 2): compiles; the file reading is written by the config DB issue
public class ConfigDBReader
{
    public static boolean getDecryptedKey(String dk, byte[] encKey, byte[] out) { return false; }
    public static boolean getDecryptedKey2S(String dk, byte[] encKey, byte[] out) { return false; }
    public static boolean getDecryptedKey3DCC(String dk, byte[] encKey, byte[] out) { return false; }
    public static boolean getEncryptedKey(String dk, byte[] clearKey, byte[] out) { return false; }
    public static boolean getEncryptedKey2S(String dk, byte[] clearKey, byte[] out) { return false; }
    public static boolean getEncryptedKey3DCC(String dk, byte[] clearKey, byte[] out) { return false; }
    public static void nativeChDir(String dir) { }

    public static String[] CLEANUP_FILES = {};
    public static int DB_READER_LIB_1_0 = 10;
    public static int DB_READER_LIB_1_5 = 15;
    public static int READER_VER = DB_READER_LIB_1_5;
    public static int NAS_ENCODEDCONFIGDBSIZE = 4000000;

    public static class UnknownTypeException extends Exception
    {
        public UnknownTypeException(String msg) { super(msg); }
    }

    public static class UUDecodeException extends Exception
    {
        public UUDecodeException(String msg) { super(msg); }
    }

    public static class LoadException extends Exception
    {
        public LoadException(String msg) { super(msg); }
    }

    public ConfigDBReader(ConfigDBProgressListener l, Logger logger, File cfgdb, File workDir, SessionLog slog)
        throws IOException, UnknownTypeException, UUDecodeException, LoadException
    {
        throw new LoadException("not yet");
    }

    void addProgressListener(ConfigDBProgressListener l) { }
    void cleanUp(String workDir) { }
    void copyInputStream(InputStream in, OutputStream out) throws IOException { }
    Cryptainer[] getAllCryptainersFromDB() { return null; }
    SANCryptainer[] getAllSANCryptainersFromDB() { return null; }
    PoolCryptainer[] getAllPoolCryptainersFromDB() { return null; }
    ISCSICryptainer[] getAllISCSICryptainersFromDB() { return null; }
    CryptainerKey[] getAllCryptainerKeysFromDB() { return null; }
    RecoveryCard[] getAllRecoveryCards_2_0() { return null; }
    SecretShareInfo[] getAllSecretShares_2_0() { return null; }
    String getCDBPropertyGivenName(String name) { return ""; }
    String[] getClusterMembers() { return null; }
    String getConfigDBID() { return null; }
    String getPrimaryDBID() { return null; }
    String getDataFortID() { return null; }
    public String getDataFortName() { return null; }
    String getDataFortHostName() { return null; }
    String getDataFortDescription() { return null; }
    String getDataFortProductName() { return null; }
    int getDataFortType() { return 0; }
    byte[] getEncryptedDomainKey() { return null; }
    String getRecoveryPolicyKeyID() { return null; }
    String getMasterKeyID() { return null; }
    int getMaxTokenNumFromDB() { return 0; }
    int getMinTokenNumFromDB() { return 0; }
    String getRCIDGivenIndex(int index) { return null; }
    String[] getRecoveryCardIDsGivenCardIndexes(int[] indexes) { return null; }
    RecoveryCard[] getRecoveryCardInfoGivenIDAndIndexes(String[] rcids, int[] indexes) { return null; }
    String[] getSecretSharesForCombination(int[] indexes) { return null; }
    byte[] getVaultKey() { return null; }
    byte[] getVaultR1R2() { return null; }
    byte[] getSigningKey() { return null; }
    public int getNumberOfCryptainerKeys() { return 0; }
}
