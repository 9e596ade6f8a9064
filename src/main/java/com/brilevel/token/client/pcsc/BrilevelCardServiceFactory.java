package com.brilevel.token.client.pcsc;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;

/**
 * Makes the card service for the card in the reader: a DataRecoveryCardService when the card
 * selects the recovery applet, else a plain BrilevelCardService.
 */
public class BrilevelCardServiceFactory extends CardServiceFactory {

    static final byte INS_SELECT = (byte) 0xA4;

    public BrilevelCardServiceFactory() {
    }

    protected CardService getCardServiceInstance(Class clazz, SmartCard card) {
        if (!BrilevelCardService.class.isAssignableFrom(clazz)) {
            return null;
        }
        BrilevelCardService plain = new BrilevelCardService(card);
        try {
            if (new Client(plain.getChannel()).send(INS_SELECT, null).sw() == Client.SW_OK) {
                return new DataRecoveryCardService(card);
            }
        } catch (Exception e) {
            System.err.println("Could not select the recovery applet: " + e.getMessage());
        }
        return plain;
    }
}
