// Stand-in for RSA BSAFE's com.rsa.jsafe.provider.Assurance (not served by any registry).
// Written from this project's callers only: public key validation (SP 800-56A full DH public key check).
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public final class Assurance {

    /** Returns when 1 < y < p-1 and, if the group names its subgroup order q, y^q = 1 mod p. */
    public static void isValidPublicKey(DHPublicKey key) throws InvalidKeyException {
        DHParameterSpec params = key.getParams();
        BigInteger y = key.getY();
        BigInteger p = params.getP();
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("DH public value out of range");
        }
        if (params instanceof X942DHParameterSpec && ((X942DHParameterSpec) params).getQ() != null
                && !y.modPow(((X942DHParameterSpec) params).getQ(), p).equals(BigInteger.ONE)) {
            throw new InvalidKeyException("DH public value is not in the prime-order subgroup");
        }
    }
}
