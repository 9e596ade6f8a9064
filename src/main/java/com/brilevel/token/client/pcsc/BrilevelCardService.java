package com.brilevel.token.client.pcsc;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.SmartCard;

/**
 * Card service for a card in the reader that is not a recovery card.
 */
public class BrilevelCardService extends CardService {

    public BrilevelCardService(SmartCard card) {
        initialize(card);
    }

    CardChannel getChannel() {
        return getCardChannel();
    }
}
