package com.brilevel.ltkm.ui;

/**
 * interface contract for classes that use this MasterKeyRecovery tool.
 */
public interface MKRProcessUser
{
    /**
     * method called when MKR finished processing and is about to quit
     */
    public void
        finished();
}
