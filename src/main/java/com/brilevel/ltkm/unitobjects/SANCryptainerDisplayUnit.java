package com.brilevel.ltkm.unitobjects;

/**
 * This holds the cryptainer related information for display:
 * 1. The cryptainer row
 * 2. The Cryptainer to Key mapping row
 * 3. The Config DB to Cryptainer Key mapping row
 * 4. The key name
 */
public class SANCryptainerDisplayUnit {
    private CryptainerToKeyMapping map;
    private SANCryptainer sancrypt;
    private ConfigDBToCryptainerKeyMapping dbckmap;
    private String name;
    /**
     * Stores the four values as given, with no checks or copies, so each getter returns the same
     * reference it was passed.
     */
    public SANCryptainerDisplayUnit(SANCryptainer sancrypt,CryptainerToKeyMapping map, ConfigDBToCryptainerKeyMapping dbcmap,String name){
        this.map=map;
        this.sancrypt=sancrypt;
        this.dbckmap = dbcmap;
        this.name=name;
    }
    public ConfigDBToCryptainerKeyMapping getDBMapping(){
        return this.dbckmap;
    }
    public CryptainerToKeyMapping getMapping(){
        return this.map;
    }
    public SANCryptainer getSANCryptainer(){
        return this.sancrypt;
    }
    public String getKeyName(){
        return this.name;
    }
}
