/*
 * Lists the protocol's message types by their four-letter codes; ProtocolUtils.parseEnum finds
 * ERROR only from Erro, so Error gives null.
 */
package com.threeds.sdk.core;

public enum MessageType {
    A_REQ("AReq"), A_RES("ARes"), C_REQ("CReq"), C_RES("CRes"), P_REQ("PReq"), P_RES("PRes"),
    R_REQ("RReq"), R_RES("RRes"), ERROR("Erro");

    private final String value;

    MessageType(final String value) {
        this.value = value;
    }

    // The protocol value, which ProtocolUtils.parseEnum matches.
    @Override
    public String toString() {
        return value;
    }
}
