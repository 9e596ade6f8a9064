package com.brilevel.token.client.pcsc;

import opencard.core.service.CardChannel;

/**
 * Client with the byte helpers the recovery uses.
 */
public class InternalClient extends Client {

    protected InternalClient(CardChannel channel) {
        super(channel);
    }

    /**
     * @return a new array, a[i] ^ b[i]
     */
    public static byte[] xorArray(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }
}
