package com.sap.test;

import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.core.ticket.imp.Ticket;

import iaik.security.provider.IAIK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * Singleton that receives X509 certificates from a keystore file 
 * The singleton makes use of the iaik security provider 
 */
public class SAPTicketVerifier {

    // X509 certificates used to verify SAP Logon tickets
    private X509Certificate [] certificates = null;
    
    /**
     * Created eagerly, so the IAIK provider is registered once, when the class is first loaded.
     */
    private static SAPTicketVerifier instance = new SAPTicketVerifier();
    
    public static SAPTicketVerifier getInstance() {
        return instance;
    }
    
    private SAPTicketVerifier() {
        Security.addProvider(new IAIK());
    }
    
    //-----------------------------------------------------------------------------------------------------------
    // methods

    /**
     * method to load up the keystore with X509 certificates that the singleton uses to verify SAP Logon Tickets
     * @param filePath full path to the keystore file with imported certificates
     * @param passwd password to open the keystore
     */
    public void setCertificatesFromKeyStoreFile(String filePath, char [] passwd) {
        
        // illegal input
        if (isNullOrEmptyString(filePath) || passwd.length <= 0)
            throw new TicketVerifierException("SAPTicketVerifier.setCertificatesFromKeyStoreFile called with invalid file path or empty password");
        
        InputStream stream = null;
        ArrayList<java.security.cert.Certificate> certs = new ArrayList<java.security.cert.Certificate>();
        
        try {
		    // open keystore 
        	stream = new FileInputStream(filePath);
            // The keystore type and provider are named explicitly, so loading does not depend on
            // the IAIK provider registered in the constructor.
            KeyStore store = KeyStore.getInstance("JKS", "SUN");
            
            // load keystore with certificates
            store.load(stream, passwd );
            
            // get all certificates in the keystore 
            for (Enumeration<String> en = store.aliases(); en.hasMoreElements();) {
                String alias = en.nextElement();
                // Only trusted-certificate entries are collected; private-key entries are skipped
                // even if they carry a certificate chain.
                if (store.isCertificateEntry(alias)) {
                    // add X509 certificate to the array of certificates that the singleton uses
                    certs.add(store.getCertificate(alias));
                }
            } 
            
            // An empty result throws before the field is assigned, so any certificates loaded by
            // an earlier call stay in place.
            if (certs.size() < 1) {
                throw new TicketVerifierException("Keystore " + filePath + " does not contain imported certificates");
            }
            // Every collected certificate must be an X509Certificate; any other type makes the
            // array store fail, and the general catch below reports it as "Error".
            certificates = certs.toArray(new X509Certificate[0]);
          
        } catch (FileNotFoundException fnfex) {
            throw new TicketVerifierException("File " + filePath + " could not be found in filesystem", fnfex);
        } catch (SecurityException seeex) {
            throw new TicketVerifierException("Access to file " + filePath + " denied", seeex);
        } catch (KeyStoreException kex) {
            throw new TicketVerifierException("Internal Error: keystore Type JKS not available", kex);
        } catch (CertificateException cex) {
            throw new TicketVerifierException("Internal Error: Not all certificates in keystore " + filePath + " could be loaded", cex);
        } catch (Exception ex) {
        	throw new TicketVerifierException("Error", ex);
        }
        finally {
        	
        	// An exception thrown here replaces any exception already leaving the try block.
        	if (stream != null) {
        		try {
        		   stream.close();
        		} catch (Exception ex) {
        			throw new TicketVerifierException("Error", ex);
        		}
        	}
        }
    }


    /**
     * Verifies a SAP X509 Logon Ticket in Base64 format
     * @param base64Value the X509 ticket in Base64 format
     * @throws TicketVerifierException
     * @return A SAP Ticket wrapper from which the Logon Ticket information can be obtained 
     */
    public SAPTicketInfo verifyTicket(String base64Value) {
    	
    	if (isNullOrEmptyString(base64Value)) {
    		    throw new TicketVerifierException("SAPTicketVerifier.verifyTicket called with input Base64 value of nul or empty"); 
    	}
    	SAPTicketInfo info = null;
    	// Certificates are only set by setCertificatesFromKeyStoreFile; until it succeeds, every
    	// verification fails here.
    	if (certificates == null) throw new TicketVerifierException("No certificates present");
    	
    	try {
    	    // create ticket with the public keys necessary for ticket verification 
    	    Ticket ticket = new Ticket();
    	    // The certificates must be on the ticket before verify() runs, since they supply the
    	    // public keys it checks against.
    	    ticket.setCertificates(certificates); 
    	    ticket.setTicket(base64Value);
    	    
    	    // verify ticket
    	    ticket.verify();
    	    
    	    if (!ticket.isValid())
    		    throw new TicketVerifierException("Ticket is invalid");
    	    info = new SAPTicketInfo(ticket);
    	}
        catch (Exception ex) {
        	// Every failure, including the "Ticket is invalid" thrown just above, is wrapped again
        	// with the inner message appended.
        	throw new TicketVerifierException("Error in verifying ticket " + ex.getMessage(), ex);
        }
    
	    return info;
    }
    
    public static boolean isNullOrEmptyString( String value) {
   
    	// Whitespace-only strings count as empty, e.g. "  ".
    	return (value == null || value.trim().length() == 0);
    }
    
    // ---------------------------------------------------------------------------------------------------
    // Wrapper class to return the fields of a verified SAP X509 Logon Ticket

    public static class SAPTicketInfo {
	    private String user;
	    private String issuingSystem;
	    private String issuingSystemClient;
	    private Calendar expirationDate;
	    private String sapCodePage;
	    private String portalUser;
	    
	    // to give the calling program the possibility of extracting further info
	    private Ticket ticket;
	    
	    public String getUser() {
	        return user;
	    }
	    
	    public String getSystem() {
	        return issuingSystem;
	    }
	    
	    public String getClient() {
	        return issuingSystemClient;
	    }
	
	    public Calendar getExpirationDate() {
	        return expirationDate;
	    }
	
	    public Ticket getTicket() {
	        return ticket;
	    }
	    
	    /**
	     * @param ticket the verified ticket to read the fields from
	     */
	    public SAPTicketInfo(Ticket ticket) {
	        this.ticket = ticket;
	       
	        // Fields are read in order and failures are only printed, so a failure leaves that
	        // field and all later ones null.
	        try {
	            user = ticket.getUser();
	            issuingSystem = ticket.getSystemID();
	            issuingSystemClient = ticket.getSystemClient();
	            expirationDate = ticket.getExpirationDate(); 
	            sapCodePage = ticket.getCodepage();
	            
	            /* PortalUser (info unit 32) */
	            InfoUnit iu = ticket.getInfoUnit(32);
	            // Without info unit 32, portalUser stays null.
	            if (iu != null) {
	                String portal_user = iu.getString("UTF8");
	                // "portal:" is 7 characters, so a value "portal:abc" yields "abc"; any value
	                // not starting with that prefix gets the placeholder text instead.
	                if ( 0 != portal_user.indexOf("portal:"))    // not a portal ticket
	                    portalUser = "Invalid info unit.";
	                else
	                    portalUser = portal_user.substring(7);
	            }
	            
	        } catch (Exception ex) {
	            System.out.println(ex);
	        }
	    }

	    public boolean isValid() {
	        return ticket.isValid();
	    }
			   
	    public String getPortalUser() {
	        return portalUser;
	    }
	 
    }
}
