package com.sap.test;

/**
 * Wrapper class to be thrown in case exception is raised in ticket verification methods
 */
public class TicketVerifierException extends RuntimeException {

    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public TicketVerifierException( String message) {
        super(message);
    }
    
    public TicketVerifierException( String message, Throwable ex) {
        super(message, ex);
    }

}
