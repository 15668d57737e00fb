package com.rsa.sslj.ciphersuite;

/** What a ProviderRegistrar registers: a JCA service type, its algorithm and aliases, and its class. */
public class ServiceSpec {

    public String type;

    public String algorithm;

    public Class implementationClass;

    /** Never null. */
    public String[] aliases = new String[0];

    /** True when the service is built with the JsseContext (see CustomRegistration). */
    public boolean customRegistration;
}
