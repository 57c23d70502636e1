/*
 * Stand-in for IAIK's JCE provider, which no registry serves. It registers under the name IAIK and offers
 * nothing: the stand-in Ticket verifies with the JDK's own providers.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

    public IAIK() {
        // This provider registers no algorithms, unlike the real IAIK provider, which supplies its
        // own JCE signature and cipher implementations.
        super("IAIK", "1.0", "Stand-in for the IAIK provider; offers no services");
    }
}
