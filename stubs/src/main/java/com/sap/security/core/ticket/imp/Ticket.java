/*
 * Stand-in for the ticket class of SAP's logon-ticket library, which no registry serves. It reads and
 * verifies tickets in its own layout, the one that TicketIssuer writes, Base64-encoded:
 * 1 version byte (2), 4 ASCII characters of code page, then info units, each an id (1 byte), a length
 * (2 bytes, big-endian) and that many data bytes. The last unit is the signature: SHA256withRSA over
 * every byte before it.
 */
package com.sap.security.core.ticket.imp;

import com.sap.security.api.ticket.InfoUnit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Ticket {

    // info unit ids
    public static final int USER = 0x01;
    public static final int CLIENT = 0x02;
    public static final int SYSTEM_ID = 0x03;
    public static final int CREATION_TIME = 0x04;   // "yyyyMMddHHmm" in UTC
    public static final int VALID_HOURS = 0x05;     // 4-byte big-endian int
    public static final int PORTAL_USER = 0x20;
    public static final int SIGNATURE = 0xFF;

    public static final int VERSION = 2;
    public static final String CODEPAGE_UTF8 = "4110";
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private X509Certificate[] certificates;
    private byte[] bytes;
    private String codepage;
    private Map<Integer, byte[]> units = new HashMap<Integer, byte[]>();
    private boolean valid = false;

    /**
     * @return a format for the creation time, in UTC
     */
    static SimpleDateFormat creationTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void setTicket(String base64Value) {
        bytes = Base64.getDecoder().decode(base64Value);
    }

    /**
     * Parses the ticket; a malformed one throws. The ticket is valid when one of the certificates
     * checks its signature and it has not expired.
     */
    public void verify() throws ParseException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.get(); // version
        byte[] page = new byte[4];
        buffer.get(page);
        codepage = new String(page, StandardCharsets.US_ASCII);

        int signedLength = -1;
        while (signedLength < 0 && buffer.hasRemaining()) {
            int start = buffer.position();
            int id = buffer.get() & 0xFF;
            byte[] data = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(data); // a unit that runs past the end throws
            units.put(id, data);
            if (id == SIGNATURE)
                signedLength = start;
        }
        if (signedLength < 0 || buffer.hasRemaining())
            throw new IllegalArgumentException("Malformed ticket: no signature unit at its end");

        for (X509Certificate certificate : certificates) {
            if (isSignedBy(certificate, signedLength)) {
                valid = getExpirationDate().after(Calendar.getInstance());
                return;
            }
        }
    }

    private boolean isSignedBy(X509Certificate certificate, int signedLength) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(certificate.getPublicKey());
            signature.update(bytes, 0, signedLength);
            return signature.verify(units.get(SIGNATURE));
        } catch (GeneralSecurityException ex) {
            // a key of another kind or size cannot have signed it
            return false;
        }
    }

    public boolean isValid() {
        return valid;
    }

    private String getString(int id) {
        byte[] data = units.get(id);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getUser() {
        return getString(USER);
    }

    public String getSystemID() {
        return getString(SYSTEM_ID);
    }

    public String getSystemClient() {
        return getString(CLIENT);
    }

    public String getCodepage() {
        return codepage;
    }

    /**
     * @return the creation time plus the validity hours
     */
    public Calendar getExpirationDate() throws ParseException {
        Calendar expiration = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiration.setTime(creationTimeFormat().parse(getString(CREATION_TIME)));
        expiration.add(Calendar.HOUR_OF_DAY, ByteBuffer.wrap(units.get(VALID_HOURS)).getInt());
        return expiration;
    }

    /**
     * @return the unit with that id, or null if the ticket has none
     */
    public InfoUnit getInfoUnit(int id) {
        return units.containsKey(id) ? new InfoUnit(units.get(id)) : null;
    }
}
