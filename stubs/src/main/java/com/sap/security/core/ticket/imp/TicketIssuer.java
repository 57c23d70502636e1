/*
 * Stand-in for the system that issues logon tickets (a sign-in service, not rebuilt here), for runs and
 * tests: it writes a ticket in the layout of the stand-in Ticket, created now and signed with a private key.
 * Usage: TicketIssuer keystore password alias user system client validHours [portalUser]
 */
package com.sap.security.core.ticket.imp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

public class TicketIssuer {

    /**
     * @param portalUser the value of the portal-user unit, or null for a ticket without one
     * @return the signed ticket in Base64
     */
    public static String issue(PrivateKey key, String user, String systemId, String client, int validHours,
                               String portalUser) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Ticket.VERSION);
        out.write(Ticket.CODEPAGE_UTF8.getBytes(StandardCharsets.US_ASCII));
        writeUnit(out, Ticket.USER, user.getBytes(StandardCharsets.UTF_8));
        writeUnit(out, Ticket.CLIENT, client.getBytes(StandardCharsets.UTF_8));
        writeUnit(out, Ticket.SYSTEM_ID, systemId.getBytes(StandardCharsets.UTF_8));
        writeUnit(out, Ticket.CREATION_TIME, Ticket.creationTimeFormat().format(new Date()).getBytes(StandardCharsets.UTF_8));
        writeUnit(out, Ticket.VALID_HOURS, ByteBuffer.allocate(4).putInt(validHours).array());
        if (portalUser != null)
            writeUnit(out, Ticket.PORTAL_USER, portalUser.getBytes(StandardCharsets.UTF_8));

        Signature signature = Signature.getInstance(Ticket.SIGNATURE_ALGORITHM);
        signature.initSign(key);
        signature.update(out.toByteArray());
        writeUnit(out, Ticket.SIGNATURE, signature.sign());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void writeUnit(ByteArrayOutputStream out, int id, byte[] data) {
        out.write(id);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    /**
     * @return the private key under that alias of a JKS keystore whose store and key share one password
     */
    public static PrivateKey loadKey(String keystore, char[] password, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream stream = new FileInputStream(keystore)) {
            store.load(stream, password);
        }
        return (PrivateKey) store.getKey(alias, password);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("Usage: TicketIssuer keystore password alias user system client validHours [portalUser]");
            System.exit(2);
        }
        PrivateKey key = loadKey(args[0], args[1].toCharArray(), args[2]);
        System.out.println(issue(key, args[3], args[4], args[5], Integer.parseInt(args[6]), args.length > 7 ? args[7] : null));
    }
}
