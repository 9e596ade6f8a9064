/*
 * Shows the wizard's theRCards array as a Swing list. Each row is space-padded and holds the card
 * label, then "@ ", then the comment shortened by trimAndAddDots to a limit of 20.
 */
package com.brilevel.ltkm;

import com.brilevel.util.BrilevelStringUtils;

import javax.swing.AbstractListModel;

class RecoveryCardListModel extends AbstractListModel
{

    RecoveryCardListModel(MasterKeyArchiveWizard wizard)
    {
	this.wizard = wizard;
    }

    public int getSize()
    {
	return wizard.theRCards.length;
    }

    /**
     * Builds each row fresh from whatever array the wizard currently holds.
     */
    public Object getElementAt(int index)
    {
	return new StringBuffer().append("                ").append(
	  wizard.theRCards[index].getLabel()).append("@ ").append(
	  BrilevelStringUtils.
	  trimAndAddDots(wizard.theRCards[index].getComment(),
			 20)).append("         ").toString();
    }

    private final MasterKeyArchiveWizard wizard;
}
