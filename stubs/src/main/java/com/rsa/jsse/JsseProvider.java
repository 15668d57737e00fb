// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.JsseProvider (not served by any registry).
// Written from this project's callers only: the SSL-J JSSE provider that the registrars fill with services.
package com.rsa.jsse;

import java.security.Provider;

public class JsseProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public JsseProvider() {
        super("JsseProvider", "1.0", "SSL-J JSSE provider (stand-in)");
    }

    // Provider.putService is protected: ProviderSupport adds services through here.
    void addService(Provider.Service service) {
        putService(service);
    }
}
