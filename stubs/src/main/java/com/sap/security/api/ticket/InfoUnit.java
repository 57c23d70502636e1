/*
 * Stand-in for the info unit of SAP's logon-ticket library, which no registry serves: the data of one
 * unit of a ticket.
 */
package com.sap.security.api.ticket;

import java.io.UnsupportedEncodingException;

public class InfoUnit {

    private final byte[] data;

    public InfoUnit(byte[] data) {
        this.data = data;
    }

    /**
     * @param charsetName the charset of the unit's bytes, e.g. "UTF8"
     * @return the unit's bytes decoded in that charset
     */
    public String getString(String charsetName) throws UnsupportedEncodingException {
        return new String(data, charsetName);
    }
}
