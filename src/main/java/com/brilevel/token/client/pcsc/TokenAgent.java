/*
 * Watches for a smart card through the OpenCard Framework and returns a DataRecoveryClient when
 * the inserted card's service is a DataRecoveryCardService. The constructor starts the framework
 * and registers BrilevelCardServiceFactory, which must happen before any wait. Blocking waits run
 * on a worker thread that stores its result in the shared theDummyDRC field. The caller bounds the
 * wait by joining and interrupting that thread.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

public class TokenAgent {
    
    // Tell us, is the card in?
    public boolean CARD_IN = false;
    EventGenerator eg;
    DataRecoveryClient theDummyDRC;
    private Thread theWaitThread;
    
    public TokenAgent() {
        // initOCF failures are caught here and only printed, so construction still succeeds and
        // later waits fail inside their own catch blocks.
        eg = EventGenerator.getGenerator();
        try {
            initOCF();
        } catch (Exception e) {
            System.out.println("Could not initialize CardReader");
        }
    }
    /**
     * Starts OCF
     */
    public boolean initOCF() throws AppletCommException {

	try {
	    // A second start is skipped and reported as false, so the card service factory is
	    // registered only by the call that starts the framework.
	    if (SmartCard.isStarted() == true) {
		return false;
	    }

	    SmartCard.start();

	    // register card service factory
	    CardServiceRegistry csr = CardServiceRegistry.getRegistry();
	    csr.add(new BrilevelCardServiceFactory());

	} catch(Exception e) {
	    System.out.println("Could not connect to reader/start ocf: " + e.getMessage());
	    e.printStackTrace();
	    // Wraps every startup failure, including one from the registry, in the single checked
	    // exception callers expect.
	    throw new AppletCommException("Could not start ocf: " + e.getMessage());
	}

	return true;
    }

    /**
     * Stops OCF.
     */
    public void stopOCF() {

	try {
	    SmartCard.shutdown();
	} catch(Exception e){
	    System.err.println("Exception in stopOCF: " + e.getMessage());
        e.printStackTrace();
	}
    }
    
     /** Wait for the card to be inserted.
     */
    public DataRecoveryClient waitForRecoveryCard(boolean newcard) {
        
            // ANYCARD also accepts a card already in the reader, while NEWCARD waits for an
            // insertion after the request.
            int behavior = CardRequest.ANYCARD;
            
            if (newcard) {
                behavior = CardRequest.NEWCARD;
            }
            
            try {
            
                // check card in slot through event mechanism
                CardRequest cr = new CardRequest(behavior, 
                        null,
                        BrilevelCardService.class);

                    // Blocks until a card that the registered factories can serve with
                    // BrilevelCardService appears; no timeout is set here, which is why
                    // timedWaitForRecoveryCard runs this on a separate thread.
                    SmartCard sc = SmartCard.waitForCard(cr);
                    BrilevelCardService dcrcs = 
                        (BrilevelCardService) sc.getCardService(BrilevelCardService.class, false);
                    
                    // A card whose service is some other BrilevelCardService subclass gives null
                    // rather than an exception.
                    if (!(dcrcs instanceof DataRecoveryCardService)) {
                        return null;
                    } else {
                        return ((DataRecoveryCardService) dcrcs).getDC();
                    }
                
            } catch (Exception e) {
                // Any failure, including an interrupt from timedWaitForRecoveryCard, ends with the
                // null below.
                System.err.println("Could not get recovery client: " + e.getMessage());
                e.printStackTrace();
            }
        return null;
    }
    
    public DataRecoveryClient timedWaitForRecoveryCard(
        final boolean newcard, 
        int waitTime) 
        throws Exception {
        
        final boolean isnewcard = newcard;
        
        // The worker writes its result into the theDummyDRC field, which is the only way the value
        // reaches the caller.
        final Thread tee = new Thread() {
            public void run() {
                try {
                     theDummyDRC = waitForRecoveryCard(isnewcard);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        tee.start();
        
        while (tee.isAlive()) {
            // Waits at most waitTime milliseconds and then interrupts the worker. The loop repeats
            // until it ends, so with waitTime 1000 each round lasts up to one second. A waitTime
            // of 0 makes join wait until the worker finishes.
            tee.join(waitTime);
            tee.interrupt();
        }
        
        // Read only after the worker has ended, so it holds whatever waitForRecoveryCard returned,
        // possibly null.
        return theDummyDRC;
    }
    
    /** Wait for card to be inserted, a controlled wait that will timeout
     * if no card is inserted within your timeout parameter
     * @param newcard whether or not to wait for a new card or any cards (see CardRequest)
     * @param waitTime in milliseconds that you would like to wait for a card insert
     */
    public DataRecoveryClient controlledWaitForRecoveryCard(
        boolean newcard, 
        int waitTime) {
        
        // Reset first so that if timedWaitForRecoveryCard throws, for example when join is
        // interrupted, the catch returns null rather than a client left by an earlier call.
        theDummyDRC = null;
        
        try {
            theDummyDRC = timedWaitForRecoveryCard(newcard, waitTime);
            return theDummyDRC;
        } catch (Exception e) {
            e.printStackTrace();
            return theDummyDRC;
        }
    }

     public static void main(String[] args) {
         
         TokenAgent agent = new TokenAgent();
         try {
             DataRecoveryClient drclient = agent.controlledWaitForRecoveryCard(true, 1000);
             if (drclient == null) {
                 System.out.println("No recovery card in the reader");
                 return;
             }
             System.out.println("the size + id is " + Client.stringify(drclient.getId()));
             // substring(2, 10) takes the eight characters at indexes 2 through 9 and throws if
             // the text is shorter than ten characters.
             System.out.println("the label is " + Client.stringify(drclient.getId()).substring(2, 10));
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
}
