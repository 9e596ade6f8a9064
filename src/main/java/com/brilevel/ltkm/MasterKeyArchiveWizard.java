package com.brilevel.ltkm;

import com.brilevel.ltkm.ui.MKRProcessUser;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.token.client.pcsc.DataRecoveryClient;
import com.brilevel.token.client.pcsc.TokenAgent;
import com.brilevel.ui.BrilevelJFrame;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class MasterKeyArchiveWizard extends BrilevelJFrame implements MKRProcessUser
{
    static final int CRYPT_WIZ = 1;
    static final int KEYTRANS_WIZ = 2;
    LTKMUI theUI;
    boolean isSlave;
    int recoveryType;
    boolean optimizedRecovery;
    int theState;
    int theCallingMaster;
    TokenAgent theAgent;
    DataRecoveryClient theDRClient;
    int CARD_WAIT_TIME = 30;
    RecoveryCard[] theRCards;

    MasterKeyArchiveWizard(LTKMUI ui)
    {
        super(LTKMUI.TITLE_STRING);
        theUI = ui;
    }

    public void finished() { }
    void showFirstScreen() { }
    void resetAllText() { }
    void setRecoveryType(int t) { recoveryType = t; }
    void setTargetDataFortID(String dfid) { }
    void setTargetMasterKeyIDs(String[] mkids) { }
    String getMasterKeyGivenMKID(String mkid) { return null; }
}
