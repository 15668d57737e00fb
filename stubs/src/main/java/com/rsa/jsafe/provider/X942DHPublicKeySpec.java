// Stand-in for RSA BSAFE's com.rsa.jsafe.provider.X942DHPublicKeySpec (not served by any registry).
// Written from this project's callers only: a DH public value with its group (ANSI X9.42; the subgroup
// order q is taken and not kept: the key is handed on to the JDK's DH key factory, which has no use for it).
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

public class X942DHPublicKeySpec extends DHPublicKeySpec {

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
        super(y, p, g);
    }
}
