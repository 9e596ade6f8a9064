/*
 * Declares what a recovery source supplies: minimum and maximum token counts, a card index lookup
 * by ID, a property lookup by name, and a validity check on a user string.
 */
package com.brilevel.ltkm;

public interface MasterKeyRecoverySource
{

    public abstract int getMinimumNumberOfTokens();

    public abstract int getMaximumNumberOfTokens();

    public abstract int getCardIndex(String cardID);

    public abstract String getShareGivenProperty(String propertyName);

    public abstract boolean isKeyValid(String userString);

}
