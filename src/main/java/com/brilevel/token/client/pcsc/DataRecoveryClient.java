package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import java.nio.charset.StandardCharsets;

import opencard.core.service.CardChannel;
import opencard.core.terminal.ResponseAPDU;

/**
 * Client of a recovery card's applet: one card session.
 */
public class DataRecoveryClient extends InternalClient {

    static final byte INS_GET_ID = 0x10;
    static final byte INS_GET_LABEL = 0x12;
    static final byte INS_GET_COMMENT = 0x14;
    static final byte INS_GET_VERSION = 0x16;
    static final byte INS_VERIFY = 0x20;
    static final byte INS_RECOVER = 0x30;

    public DataRecoveryClient(CardChannel channel) {
        super(channel);
    }

    /**
     * @return [length byte][card ID bytes]
     */
    public byte[] getId() throws AppletCommException {
        return sendForData(INS_GET_ID, null);
    }

    /**
     * @return the card's user (its label)
     */
    public String getUser() throws AppletCommException {
        return new String(sendForData(INS_GET_LABEL, null), StandardCharsets.UTF_8);
    }

    /**
     * @return the card's comment field (its security domain)
     */
    public String getCommentField() throws AppletCommException {
        return new String(sendForData(INS_GET_COMMENT, null), StandardCharsets.UTF_8);
    }

    public int getAppletVersion() throws AppletCommException {
        byte[] v = sendForData(INS_GET_VERSION, null);
        return ((v[0] & 0xff) << 8) | (v[1] & 0xff);
    }

    /**
     * Opens the card session that recoverSecret needs.
     * @return 0 on success, 1 for a wrong user name or password
     */
    public int authenticate(String user, String password) throws AppletCommException {
        byte[] u = user.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + u.length + p.length];
        data[0] = (byte) u.length;
        System.arraycopy(u, 0, data, 1, u.length);
        System.arraycopy(p, 0, data, 1 + u.length, p.length);
        return (send(INS_VERIFY, data).sw() == SW_OK) ? 0 : 1;
    }

    /**
     * Decrypts a share with the card's key.
     * @return [length byte][secret], or null if the card cannot decrypt it
     */
    public byte[] recoverSecret(byte[] share) {
        if (share == null) {
            return null;
        }
        try {
            ResponseAPDU r = send(INS_RECOVER, share);
            return (r.sw() == SW_OK) ? r.data() : null;
        } catch (AppletCommException e) {
            return null;
        }
    }
}
