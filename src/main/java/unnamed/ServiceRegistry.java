/*
 * Keeps the fixed set of linkable services in a single enum constant; here the set holds only
 * "twitter". checkAvailable throws IllegalStateException for any other name, including null, and
 * compares names case-sensitively.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The external account services that this SDK build links with. A linkage call checks its
 * service first and fails at once for one the build does not offer.
 */
public enum ServiceRegistry {
    INSTANCE;

    private final Set<String> services = new HashSet<String>(Arrays.asList("twitter"));

    public void checkAvailable(String service) {
        if (!services.contains(service)) {
            throw new IllegalStateException("Service not available: " + service);
        }
    }
}
