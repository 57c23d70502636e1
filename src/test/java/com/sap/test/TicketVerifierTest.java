/*
 * Verifies logon tickets end to end through the servlet's HTTP endpoint, and directly through
 * TicketVerifierServlet and SAPTicketVerifier. Before any test, start() loads the signing key and
 * starts one Jetty server whose /verify URI every HTTP test shares. ticket() signs tickets with
 * that key, and send() carries them as MYSAPSSO2 cookies. The other tests build their servlet
 * inputs from Proxy objects, or point the verifier at stubs/verify.jks themselves.
 */
package com.sap.test;

import static org.junit.Assert.*;

import com.sap.security.core.ticket.imp.TicketIssuer;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the servlet in Jetty on the real web.xml, which loads stubs/verify.jks, with tickets from the
 * issuing stand-in signed by the key in stubs/issuer.jks.
 */
public class TicketVerifierTest {

    /**
     * One password opens both keystores and, in loadKey, also the private-key entry under alias
     * issuer.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Server server;
    private static URI uri;
    private static PrivateKey issuerKey;

    @BeforeClass
    public static void start() throws Exception {
        issuerKey = TicketIssuer.loadKey("stubs/issuer.jks", PASSWORD, "issuer");
        // Port 0 lets Jetty pick a free port, so parallel runs do not collide.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // This must come after start(), because the connector only has its bound port once the
        // server is running.
        uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/verify");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Every ticket carries user JDOE, system SID and client 000, signed with issuerKey. A
     * portalUser of null leaves the portal-user unit out, and validHours 0 makes a ticket that
     * expires the moment it is created.
     */
    private static String ticket(int validHours, String portalUser) throws Exception {
        return TicketIssuer.issue(issuerKey, "JDOE", "SID", "000", validHours, portalUser);
    }

    /**
     * A null cookie sends no Cookie header at all, which is how the no-cookies case is reached.
     */
    private static HttpResponse<String> send(String method, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody());
        if (cookie != null)
            request.header("Cookie", cookie);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Only getInitParameter is answered, from the map, so a parameter that was removed reads as
     * null. Every other ServletConfig method returns null.
     */
    private static ServletConfig config(Map<String, String> params) {
        return (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
                (proxy, method, args) -> method.getName().equals("getInitParameter") ? params.get(args[0]) : null);
    }

    @Test
    public void verifiesTicketOfGetAndPost() throws Exception {
        // The body must start with jdoe, the part of portal:jdoe after the colon, then user,
        // system, client and true. Whatever follows is only checked for a closing semicolon.
        String cookie = "MYSAPSSO2=" + ticket(8, "portal:jdoe");
        for (String method : new String[] {"GET", "POST"}) {
            HttpResponse<String> response = send(method, cookie);
            assertEquals(200, response.statusCode());
            assertTrue(response.body(), response.body().startsWith("jdoe;JDOE;SID;000;true;"));
            assertTrue(response.body(), response.body().trim().endsWith(";"));
        }
    }

    @Test
    public void refusesRequestsWithoutGoodTicket() throws Exception {
        // A 2048-bit RSA key suits SHA256withRSA, so signing succeeds and only the certificate
        // check can reject this ticket.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Each case pairs a Cookie header with text the error body must contain. The last two
        // tickets parse but must be reported invalid: one has 0 valid hours, and one is signed by
        // a fresh key whose certificate is not in the verifying keystore.
        String[][] cases = {
            {null, "Request does not contain cookies"},
            {"OTHER=x", "Request does not contain a cookie named MYSAPSSO2"},
            {"MYSAPSSO2=", "called with input Base64 value of nul or empty"},
            {"MYSAPSSO2=AjQxMTABAAVK", "Error in verifying ticket"},
            {"MYSAPSSO2=" + ticket(0, null), "Ticket is invalid"},
            {"MYSAPSSO2=" + TicketIssuer.issue(generator.generateKeyPair().getPrivate(), "JDOE", "SID", "000", 8, null), "Ticket is invalid"},
        };
        for (String[] c : cases) {
            HttpResponse<String> response = send("GET", c[0]);
            // The case text is the assertion message, so a failure names the case.
            assertNotEquals(c[1], 200, response.statusCode());
            assertTrue(c[1] + ": " + response.body(), response.body().contains(c[1]));
        }
    }

    @Test
    public void givesUserOfRequestTicket() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEYSTOREPATH", "stubs/verify.jks");
        params.put("KEYSTOREPASSWORD", "changeit");
        TicketVerifierServlet servlet = new TicketVerifierServlet();
        servlet.init(config(params));
        Cookie[] cookies = {new Cookie("MYSAPSSO2", ticket(8, null))};
        // This proxy returns the cookie array from every method. getCookies works, but a call to a
        // method with another return type would fail with a ClassCastException.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> cookies);
        // Without a portal-user unit, the ticket's own user JDOE is expected.
        assertEquals("JDOE", servlet.getUserFromRequest(request));

        // The removals and puts leave exactly one parameter missing each time, and either missing
        // one alone must make init throw.
        params.remove("KEYSTOREPASSWORD");
        assertThrows(ServletException.class, () -> new TicketVerifierServlet().init(config(params)));
        params.remove("KEYSTOREPATH");
        params.put("KEYSTOREPASSWORD", "changeit");
        assertThrows(ServletException.class, () -> new TicketVerifierServlet().init(config(params)));
    }

    @Test
    public void verifiesTicketInCode() throws Exception {
        SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
        verifier.setCertificatesFromKeyStoreFile("stubs/verify.jks", PASSWORD);
        SAPTicketVerifier.SAPTicketInfo info = verifier.verifyTicket(ticket(8, "portal:jdoe"));
        assertEquals("JDOE;SID;000;jdoe", info.getUser() + ";" + info.getSystem() + ";" + info.getClient() + ";" + info.getPortalUser());
        Calendar later = Calendar.getInstance();
        // The margin is 7 hours rather than 8 because the creation time is stored only to the
        // minute. A ticket made at 10:00:59 is written as 10:00 and expires at 18:00, still after
        // 17:00:59.
        later.add(Calendar.HOUR_OF_DAY, 7);
        assertTrue(info.getExpirationDate().after(later));

        // A portal-user value without a colon comes back as this message, not as a user.
        assertEquals("Invalid info unit.", verifier.verifyTicket(ticket(8, "jdoe")).getPortalUser());
        assertNull(verifier.verifyTicket(ticket(8, null)).getPortalUser());
    }

    @Test
    public void refusesBadKeystoresAndTickets() {
        SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
        // A missing file, the issuer's keystore, a blank path and a blank ticket must each throw
        // TicketVerifierException.
        assertThrows(TicketVerifierException.class, () -> verifier.setCertificatesFromKeyStoreFile("stubs/missing.jks", PASSWORD));
        assertThrows(TicketVerifierException.class, () -> verifier.setCertificatesFromKeyStoreFile("stubs/issuer.jks", PASSWORD));
        assertThrows(TicketVerifierException.class, () -> verifier.setCertificatesFromKeyStoreFile(" ", PASSWORD));
        assertThrows(TicketVerifierException.class, () -> verifier.verifyTicket(" "));
    }
}
