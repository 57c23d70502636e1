package com.sap.test;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the keystore path and password from the servlet init parameters and answers each request
 * with the verified ticket fields.
 */
public class TicketVerifierServlet extends HttpServlet {
	
	// Cookie name
	private static final String MYSAPCOOKIENAME = "MYSAPSSO2";

	// keystore and password needed to check X509 certificates
	private static final String KEYSTORE_PATH = "KEYSTOREPATH";
	private static final String KEYSTORE_PASSWORD = "KEYSTOREPASSWORD";
	
	/**
	 * If a fully qualified keystore path name is set up in the init parameters
	 * for this servlet and the password it is password protected, set the 
	 * singleton that holds the certificates to the X509 certificates contained in the keystore
	 */
	public void init(ServletConfig cfg) throws ServletException {
		
		super.init(cfg);
		
		// check keystore file name and password availability in the init parameters
		String keystore = cfg.getInitParameter(KEYSTORE_PATH);
		// A missing path fails init with a ServletException; errors from loading the keystore
		// itself propagate as unchecked TicketVerifierException.
		if (SAPTicketVerifier.isNullOrEmptyString(keystore)) {
			throw new ServletException("No init parameter " + KEYSTORE_PATH + "  specified for a path to the keystore");
		}
		// A whitespace-only password is rejected here, but a password with surrounding spaces is
		// passed on untrimmed.
		if (SAPTicketVerifier.isNullOrEmptyString(cfg.getInitParameter(KEYSTORE_PASSWORD))) {
			throw new ServletException("No init parameter " + KEYSTORE_PASSWORD + " specified for the password to open the keystore " + keystore);
		}
		char []  passwd = cfg.getInitParameter(KEYSTORE_PASSWORD).toCharArray();
		
		// loads the keystore with the X509 certificates and initializes the singleton
		SAPTicketVerifier SAPVerifier = SAPTicketVerifier.getInstance();
		SAPVerifier.setCertificatesFromKeyStoreFile(keystore, passwd);
		// Reached only after a successful load, because any load failure throws before this line.
		Arrays.fill(passwd, ' '); // attempt to get rid of password in memory. Array garbage collection frees only the reference to it 
	}
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
								throws ServletException, IOException {
		// GET and POST requests are answered the same way.
		doPost(request, response);
    }
    
    protected void doPost(HttpServletRequest request,HttpServletResponse response)
            					throws ServletException,IOException
	{
        // Verification failures are unchecked and leave this method before anything is written to
        // the response.
        String info = this.getInfoFromRequest(request);
		PrintWriter out = response.getWriter();
		out.println(info);
	}
	
	/**
	 * Verifies the X509 certificate in the cookie of a request and 
	 * returns a string containing the information contained in the cookie
	 * in the format PortalUser;SystemUser;SystemID;Client;ValidCompletionFlag;ExpirationDateValue
	 * @param request the request for which to verify the certificate
	 * @return the value string if ticket is valid, exception if it is not
	 */
	public String getInfoFromRequest(HttpServletRequest request) {
		
		Cookie ssoCookie = getSSOCookie(request);
		String base64Value = getCookieValueAsBase64(ssoCookie);
		SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
		SAPTicketVerifier.SAPTicketInfo info = verifier.verifyTicket(base64Value);
		if (info == null) {
			throw new TicketVerifierException("Ticket is invalid");
		}
		
		// Output is fields joined by ";" with a trailing ";"; null fields print as "null", e.g.
		// "null;USER;SID;000;true;...;".
		return info.getPortalUser() + ";" +
		       info.getUser() + ";" +
		       info.getSystem() + ";" +
		       info.getClient() + ";" +
		       info.isValid() + ";" +
		       info.getExpirationDate().toString() + ";";
	}
	
	public String getUserFromRequest(HttpServletRequest request) {
		Cookie ssoCookie = getSSOCookie(request);
		String base64Value = getCookieValueAsBase64(ssoCookie);
		SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
		SAPTicketVerifier.SAPTicketInfo info = verifier.verifyTicket(base64Value);
		if (info == null) {
			throw new TicketVerifierException("Ticket is invalid");
		}
		
		return info.getUser();
	}
	
	/**
	 * Take the value of the cookie as a base 64 String
	 * @param cookie not null the X509 Cookie to take the value from (value == null returns a null string)
	 * @return the cookie value, or null if it is empty
	 */
	private String getCookieValueAsBase64 (Cookie cookie) {
	    
		if (cookie == null) throw new TicketVerifierException("TicketVerifierServlet.getCookieValueAsBase64 called with input of null");
		String base64Value = null;
		// An empty or whitespace-only cookie value becomes null, which verifyTicket then rejects.
		String cookieValue = cookie.getValue();
		if (!SAPTicketVerifier.isNullOrEmptyString(cookieValue)) 
			base64Value = cookieValue;
		return base64Value;
	}
	
	/**
	 * Returns the cookie from the HttpRequest that contains an X509 Logon Ticket
	 * @param request the request to search for the cookie
	 * @return the cookie valid cookie or thrown an exception if not found
	 */
	private Cookie getSSOCookie(HttpServletRequest request) throws TicketVerifierException {
		
		if (request == null) throw new TicketVerifierException ("method getSSOCooie called with input request of null");
		Cookie SAPCookie = null;
		Cookie[] cookies = request.getCookies(); 
		// getCookies() returns null, not an empty array, when the request carries no cookies.
		if (cookies == null) throw new TicketVerifierException("Request does not contain cookies");
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			// Names are trimmed and compared case-sensitively; the first match wins and later
			// cookies with the same name are ignored.
			if (cookie.getName().trim().equals(MYSAPCOOKIENAME)) {
				SAPCookie = cookie;
				break;
			}
		}
		if (SAPCookie == null) throw new TicketVerifierException("Request does not contain a cookie named " + MYSAPCOOKIENAME);  
		return SAPCookie;
	}
}
