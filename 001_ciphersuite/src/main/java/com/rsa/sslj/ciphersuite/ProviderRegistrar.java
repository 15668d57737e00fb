package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.JsseProvider;

/** Puts one service of the SSL-J provider into a provider. */
public interface ProviderRegistrar {

    void register(JsseProvider provider, ServiceSpec spec, JsseContext context);
}
