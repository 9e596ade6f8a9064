/*
 * Runs the agent's controlledWaitForRecoveryCard with the wizard's CARD_WAIT_TIME on this thread
 * and stores the returned client in the wizard's theDRClient.
 */
package com.brilevel.ltkm;

class RecoveryCardWaitThread extends Thread
{

    RecoveryCardWaitThread(MasterKeyArchiveWizard wizard)
    {
	this.wizard = wizard;
    }

    public void run()
    {
	wizard.theDRClient = wizard.theAgent.
	  controlledWaitForRecoveryCard(false, wizard.CARD_WAIT_TIME);
    }

    private final MasterKeyArchiveWizard wizard;
}
