package com.brilevel.token.client.pcsc;

import opencard.core.service.SmartCard;

/**
 * Card service for a recovery card.
 */
public class DataRecoveryCardService extends BrilevelCardService {

    public DataRecoveryCardService(SmartCard card) {
        super(card);
    }

    /**
     * @return a client for the inserted card
     */
    public DataRecoveryClient getDC() {
        return new DataRecoveryClient(getCardChannel());
    }
}
