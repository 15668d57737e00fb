// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.ProviderSupport (not served by any registry).
// Written from this project's callers only: adds a ready-made service to an SSL-J provider.
package com.rsa.jsse;

import java.security.Provider;

public final class ProviderSupport {

    public static void register(JsseProvider provider, Provider.Service service) {
        provider.addService(service);
    }
}
