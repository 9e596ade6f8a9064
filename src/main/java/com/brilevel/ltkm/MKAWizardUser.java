/*
 * Declares a single callback, MKReady, that takes no arguments and returns nothing.
 */
package com.brilevel.ltkm;

public interface MKAWizardUser
{
    public void MKReady();
}
