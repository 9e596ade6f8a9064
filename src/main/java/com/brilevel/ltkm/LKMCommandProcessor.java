/*
 * Parses whitespace-separated text commands and writes their arguments into the key catalog and
 * config-database catalog reached through the parent LTKMSystem. execCommand splits the command
 * into tokens and picks a branch by comparing fixed token positions with the string fields at the
 * bottom: first the entity (key or info), then the sub-entity, action and property. Each matched
 * branch reads its arguments from fixed later positions and calls the catalogs. It returns 0 when
 * a branch matches and -1, with a logged warning, when none does. Some crykey properties can only
 * be stored after the command that maps that crykey to a cryptainer.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.util.BrilevelStringUtils;

import java.util.Calendar;
import java.util.logging.Logger;

/**
 * Keeps no per-command state of its own; every command reads and writes through the parent's
 * catalogs, so the results of one command are visible to the next only through those catalogs.
 */
public class LKMCommandProcessor{

  // CONSTRUCTOR
    public LKMCommandProcessor(LTKMSystem parent){
      // There is no null check here or in execCommand, so a null parent fails with a
      // NullPointerException on the first command that reaches a catalog.
      this.parent=parent;
      theLogger = Logger.getLogger("com.brilevel.ltkm.LKMCommandProcessor");
    }

    /**
     * Returns true for any string, including null or an empty one, so every command goes on to the
     * split in execCommand.
     */
    public boolean isCommandValid(String cmd){
      return true;
    }

    /**
     * Returns 0 when a branch matches and -1 when none does. Too few tokens for the chosen branch
     * throw ArrayIndexOutOfBoundsException, and a non-numeric numeric argument throws
     * NumberFormatException; neither is caught here.
     */
    public int execCommand(String cmd,String response) throws BrilevelException{
      theLogger.info("********* in LKMCommandProcessor...");
      boolean retVal=isCommandValid(cmd);
      if(retVal==false){
        return -1;
      }
      // Splits on each single whitespace character, so two spaces in a row yield an empty token
      // and shift every later position: "key  add" gives ["key", "", "add"], and "add" is then no
      // longer at position 1.
      String[] cmdSplit=cmd.split("\\s");
      // index is never changed, so every argument position below is an absolute position in the
      // token array.
      int index=0;
      if(cmdSplit[index].equals(LKM_CMD_ENTITY_KEY)){
        if(cmdSplit[index+1].equals(LKM_CMD_ACTION_ADD)){
          // A key add needs at least 11 tokens: 2 and 3 are the two ids, 4 and 5 are ints, 6 is a
          // long, 7 is a plain string, and 8 to 10 are converted with
          // KeyCatalog.stringToByteArray.
          String ckid=cmdSplit[index+2];
          String dkid=cmdSplit[index+3];
          // The base key id is fetched before the lookup, but it is stored only when no key exists
          // yet for this ckid/dkid pair.
          long keyIDToUse=parent.getKeyCatalog().getBaseKeyIDToUse();

          // The lookup by both ids decides between adding a new key under keyIDToUse and writing
          // again under the key id that already exists.
          BrilevelKey existingKey=parent.getKeyCatalog().getBrilevelKeyGivenBothIDs(ckid,dkid);
          if(existingKey==null){
            parent.getKeyCatalog().insertBrilevelKey(keyIDToUse,Integer.parseInt(cmdSplit[index+4]),
            Integer.parseInt(cmdSplit[index+5]),KeyCatalog.stringToByteArray(cmdSplit[index+8]),
            KeyCatalog.stringToByteArray(cmdSplit[index+9]),KeyCatalog.stringToByteArray(cmdSplit[index+10]),
            Long.parseLong(cmdSplit[index+6]),cmdSplit[index+7]);

            // The ckid/dkid-to-key-id mapping is recorded only for a new key; a pair that already
            // has a key keeps its existing mapping.
            parent.getKeyCatalog().insertCryptainerKeyMasterKeyMappingInfo(ckid,dkid,keyIDToUse);
          }
          else{
            // Reuses the existing key's id, so repeating the same key add writes under one key id
            // instead of creating a second mapping.
            parent.getKeyCatalog().insertBrilevelKey(existingKey.getKeyID(),Integer.parseInt(cmdSplit[index+4]),
            Integer.parseInt(cmdSplit[index+5]),KeyCatalog.stringToByteArray(cmdSplit[index+8]),
            KeyCatalog.stringToByteArray(cmdSplit[index+9]),KeyCatalog.stringToByteArray(cmdSplit[index+10]),
            Long.parseLong(cmdSplit[index+6]),cmdSplit[index+7]);
          }
          return 0;
        }
        else if(cmdSplit[index+1].equals(LKM_CMD_ACTION_REMOVE)){
          return 0;
        }
        else if(cmdSplit[index+1].equals(LKM_CMD_ACTION_GET)){
          return 0;
        }
      }
      else if(cmdSplit[index].equals(LKM_CMD_ENTITY_INFO)){
        // An info command needs at least 6 tokens: 1 is datafort or crykey, 2 is the action, 3 is
        // the property, 4 is the id, and 5 is the value.
        if(cmdSplit[index+1].equals(LKM_CMD_ENTITY_DATAFORT)){
          if(cmdSplit[index+2].equals(LKM_CMD_ACTION_ADD)){
            if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_DFNAME)){
              String dfid=cmdSplit[index+4];
              String dfname=cmdSplit[index+5];
              // The type argument is DataFort.SAN_2_0 only when no datafort with this id exists
              // yet, and 0 otherwise. Every other text field is passed as an empty string, so this
              // call supplies only the name.
              parent.getCDBCatalog().insertAndUpdateDataFortInfo(dfid,parent.getCDBCatalog().getDataFortGivenID(dfid)==null?DataFort.SAN_2_0:0,dfname,"","",DataFort.DATAFORT_ACTIVE,"");
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CONFIGDBID)){
              String dfid=cmdSplit[index+4];
              String configdbid=cmdSplit[index+5];
              // The backup time is the current time in milliseconds since the epoch.
              long time=Calendar.getInstance().getTime().getTime();
              // Adds a backup entry linked to the given datafort, then the config database itself,
              // with the same id passed as both of its arguments.
              parent.getCDBCatalog().insertConfigDBBackupInfo(configdbid,dfid,time,"",
                  new byte[64],new byte[64],
                  new byte[64]);
              parent.getCDBCatalog().insertConfigDBInfo(configdbid,configdbid);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_TYPE)){
              String dfid=cmdSplit[index+4];
              String type=cmdSplit[index+5];
              // Unlike the other datafort properties, TYPE passes the parsed value as the type
              // without checking whether the datafort exists. A non-numeric value throws
              // NumberFormatException.
              parent.getCDBCatalog().insertAndUpdateDataFortInfo(dfid,Integer.parseInt(type),"","","",DataFort.DATAFORT_ACTIVE,"");
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_HOSTNAME)){
              String dfid=cmdSplit[index+4];
              String hostname=cmdSplit[index+5];
              // Follows the same pattern as DFNAME, with the hostname in the fourth argument and
              // the other text fields empty.
              parent.getCDBCatalog().insertAndUpdateDataFortInfo(dfid,parent.getCDBCatalog().getDataFortGivenID(dfid)==null?DataFort.SAN_2_0:0,"",hostname,"",DataFort.DATAFORT_ACTIVE,"");
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_DESCRIPTION)){
              String dfid=cmdSplit[index+4];
              String desc=cmdSplit[index+5];
              // The description goes in the fifth argument.
              parent.getCDBCatalog().insertAndUpdateDataFortInfo(dfid,parent.getCDBCatalog().getDataFortGivenID(dfid)==null?DataFort.SAN_2_0:0,"","",desc,DataFort.DATAFORT_ACTIVE,"");
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_PRODUCTNAME)){
              String dfid=cmdSplit[index+4];
              String productname=cmdSplit[index+5];
              // The product name goes in the last argument.
              parent.getCDBCatalog().insertAndUpdateDataFortInfo(dfid,parent.getCDBCatalog().getDataFortGivenID(dfid)==null?DataFort.SAN_2_0:0,"","","",DataFort.DATAFORT_ACTIVE,productname);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_STATUS)){
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_VAULTKEY)){
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_VAULTR1R2)){
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_SIGNINGKEY)){
              return 0;
            }
          }
          else if(cmdSplit[index+2].equals(LKM_CMD_ACTION_REMOVE)){
            return 0;
          }
          else if(cmdSplit[index+2].equals(LKM_CMD_ACTION_GET)){
            return 0;
          }
        }
        else if(cmdSplit[index+1].equals(LKM_CMD_ENTITY_CRYKEY)){
          if(cmdSplit[index+2].equals(LKM_CMD_ACTION_ADD)){
            if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CONFIGDBID)){
              String ckid=cmdSplit[index+4];
              String configdbid=cmdSplit[index+5];
              // Stores the mapping at one past the latest version, so a latest version of 3
              // inserts version 4. The datafort id is DataFort.DFID_NULL_VALUE because the command
              // names only the config database.
              long version=parent.getKeyCatalog().getLatestVersionOfCDBIDAndCKID(configdbid,ckid);
              parent.getKeyCatalog().insertConfigDBCKMappingInfo(configdbid,DataFort.DFID_NULL_VALUE,ckid,version+1,DataFort.DATAFORT_ACTIVE);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CRYPTAINERID)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=cmdSplit[index+5];
              // Uses the same versioning as the config-database mapping, then adds a row for the
              // cryptainer id itself.
              long version=parent.getKeyCatalog().getLatestVersionOfCryptIDAndCKID(cryptainerid,ckid);
              parent.getKeyCatalog().insertCryptainerCKMappingInfo(cryptainerid,ckid,version+1);
              parent.getKeyCatalog().insertInfoIntoCryptainerTable(cryptainerid);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_HOST_PORT_WWN)){
              String ckid=cmdSplit[index+4];
              // Uses the first cryptainer id mapped to this crykey. A CRYPTAINERID command for the
              // same crykey must have run first; if the array is empty, indexing it throws
              // ArrayIndexOutOfBoundsException.
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              // Both WWN values are reformatted with BrilevelStringUtils.convertToEthernetFormat
              // before they are stored, while the other cryptainer properties are stored exactly
              // as given.
              String attribvalue=BrilevelStringUtils.convertToEthernetFormat(cmdSplit[index+5]);
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_HOST_PORT_WWN,attribvalue);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_PORT_WWN)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=BrilevelStringUtils.convertToEthernetFormat(cmdSplit[index+5]);
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_PORT_WWN,attribvalue);
              return 0;
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_LUN)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              // From LUN through the LBA properties, the branches have no return of their own and
              // fall through to the shared return of 0 after this chain.
              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_LUN,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_INFO)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_CRYPTAINER_INFO,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CRY_FLAGS)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_CRYPTAINER_FLAGS,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CRY_STATUS)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_CRYPTAINER_STATUS,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_CRY_TYPE)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              // Besides storing the type attribute, CRY_TYPE writes a SANCryptainer record with
              // the parsed type, STATUS_ACTIVE, and empty or zero values for the other fields. A
              // non-numeric type throws before either write.
              parent.getKeyCatalog().insertSANCryptainerProperties(new SANCryptainer(cryptainerid,
                "","","","",0,SANCryptainer.STATUS_ACTIVE,Integer.parseInt(attribvalue),0,0,0,0));
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_CRYPTAINER_TYPE,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_SAN_DISK_START_LBA)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_SAN_DISK_START_LBA,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_SAN_DISK_END_LBA)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_SAN_DISK_END_LBA,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_START_LBA)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_START_LBA,attribvalue);
            }
            else if(cmdSplit[index+3].equals(LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_END_LBA)){
              String ckid=cmdSplit[index+4];
              String cryptainerid=parent.getKeyCatalog().getCryptIDsGivenCKID(ckid)[0];

              String attribvalue=cmdSplit[index+5];
              parent.getKeyCatalog().insertCryptainerProperty(cryptainerid,SANCryptainer.ATTRIB_SAN_DISK_CLRTXT_END_LBA,attribvalue);
            }
            else{
                // An unrecognised property under crykey add returns -1 here instead of reaching
                // the shared return of 0 below.
                theLogger.warning("Command not supported");
                return -1;
            }
            return 0;
          }
          else if(cmdSplit[index+2].equals(LKM_CMD_ACTION_REMOVE)){
            return 0;
          }
          else if(cmdSplit[index+2].equals(LKM_CMD_ACTION_GET)){
            return 0;
          }
        }
      }
      // Reached by an unknown first token or an unknown sub-entity. It is also reached by an
      // unknown action under datafort or crykey, and by an unknown property under datafort add.
      theLogger.warning("Command not supported");
      return -1;
    }
  ////property type structures
  //KEY
  // entity
  public String LKM_CMD_ENTITY_KEY="key";
  //action
  public String LKM_CMD_ACTION_ADD="add";
  /**
   * These are instance fields compared with equals, so matching is case-sensitive: entity and
   * action words must be lowercase.
   */
  public String LKM_CMD_ACTION_REMOVE="remove";
  public String LKM_CMD_ACTION_GET="get";
  //INFO
  // entity
  public String LKM_CMD_ENTITY_INFO="info";

  /**
   * These are the second-token entities under info; both use the same add, remove and get action
   * words defined above.
   */
  public String LKM_CMD_ENTITY_DATAFORT="datafort";
  public String LKM_CMD_ENTITY_CRYKEY="crykey";
  //action==same as above
  //property
  public String LKM_CMD_INFO_PROP_DFNAME="DFNAME";
  /**
   * Property names must be uppercase to match, so "dfname" reaches the unsupported-command path.
   */
  public String LKM_CMD_INFO_PROP_CONFIGDBID="CONFIGDBID";
  public String LKM_CMD_INFO_PROP_TYPE="TYPE";
  public String LKM_CMD_INFO_PROP_HOSTNAME="HOSTNAME";
  public String LKM_CMD_INFO_PROP_PRODUCTNAME="PRODUCTNAME";
  public String LKM_CMD_INFO_PROP_DESCRIPTION="DESCRIPTION";
  public String LKM_CMD_INFO_PROP_STATUS="STATUS";
  public String LKM_CMD_INFO_PROP_VAULTKEY="VAULTKEY";
  public String LKM_CMD_INFO_PROP_VAULTR1R2="VAULTR1R2";
  public String LKM_CMD_INFO_PROP_SIGNINGKEY="SIGNINGKEY";
  public String LKM_CMD_INFO_PROP_CRYPTAINERID="CRYPTAINERID";
  public String LKM_CMD_INFO_PROP_CRYPTAINERNAME="CRYPTAINERNAME";
  public String LKM_CMD_INFO_PROP_CRYPTAINERINFO="CRYPTAINERINFO";
  public String LKM_CMD_INFO_PROP_HOST_PORT_WWN="HOST_PORT_WWN";
  public String LKM_CMD_INFO_PROP_PORT_WWN="PORT_WWN";
  public String LKM_CMD_INFO_PROP_LUN="LUN";
  public String LKM_CMD_INFO_PROP_INFO="INFO";
  public String LKM_CMD_INFO_PROP_CRY_FLAGS="CRY_FLAGS";
  public String LKM_CMD_INFO_PROP_CRY_STATUS="CRY_STATUS";
  public String LKM_CMD_INFO_PROP_CRY_TYPE="CRY_TYPE";
  public String LKM_CMD_INFO_PROP_SAN_DISK_START_LBA="SAN_DISK_START_LBA";
  public String LKM_CMD_INFO_PROP_SAN_DISK_END_LBA="SAN_DISK_END_LBA";
  public String LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_START_LBA="SAN_DISK_CLRTXT_START_LBA";
  public String LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_END_LBA="SAN_DISK_CLRTXT_END_LBA";

  /**
   * The ten datafort property names, one for each property branch under info datafort add. This
   * array is built from the fields declared above it, so it must stay below them; if it were moved
   * higher, those fields would still be null when it is filled.
   */
  public String[] LKM_CMD_ENTITY_DF_PROPERTY_LIST=new String[]{LKM_CMD_INFO_PROP_DFNAME,LKM_CMD_INFO_PROP_CONFIGDBID,
  LKM_CMD_INFO_PROP_TYPE,LKM_CMD_INFO_PROP_HOSTNAME,LKM_CMD_INFO_PROP_PRODUCTNAME,LKM_CMD_INFO_PROP_DESCRIPTION,
  LKM_CMD_INFO_PROP_STATUS,LKM_CMD_INFO_PROP_VAULTKEY,LKM_CMD_INFO_PROP_VAULTR1R2,LKM_CMD_INFO_PROP_SIGNINGKEY};

  /**
   * The crykey property names, in the order they are declared. Like the datafort list, this array
   * must stay below the fields it reads.
   */
  public String[] LKM_CMD_ENTITY_CRYKEY_PROPERTY_LIST=new String[]{LKM_CMD_INFO_PROP_CONFIGDBID,
  LKM_CMD_INFO_PROP_CRYPTAINERID,LKM_CMD_INFO_PROP_CRYPTAINERNAME,LKM_CMD_INFO_PROP_CRYPTAINERINFO,LKM_CMD_INFO_PROP_HOST_PORT_WWN,
  LKM_CMD_INFO_PROP_PORT_WWN,LKM_CMD_INFO_PROP_LUN,LKM_CMD_INFO_PROP_INFO,
  LKM_CMD_INFO_PROP_CRY_FLAGS,LKM_CMD_INFO_PROP_CRY_STATUS,LKM_CMD_INFO_PROP_CRY_TYPE,
  LKM_CMD_INFO_PROP_SAN_DISK_START_LBA,LKM_CMD_INFO_PROP_SAN_DISK_END_LBA,
  LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_START_LBA,LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_END_LBA};

  /**
   * This is the only route to the key and config-database catalogs, and it is set once in the
   * constructor.
   */
  private LTKMSystem parent;
  /**
   * The logger is named after this class's full name, and execCommand logs through it at info
   * level on entry and at warning level for unsupported commands.
   */
  private Logger theLogger;
}
