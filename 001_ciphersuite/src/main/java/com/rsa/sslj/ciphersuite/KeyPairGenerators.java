package com.rsa.sslj.ciphersuite;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Key pair generation with the generators kept per parameter set (key size or DH group). */
final class KeyPairGenerators {

    private static final Map<List<Object>, KeyPairGenerator> generators = new HashMap<List<Object>, KeyPairGenerator>();

    /**
     * A key pair of the given parameters. cacheKey names the parameters (an Integer key size or a
     * DhKeyExchange.DhParamsKey); seed, if given, is mixed into the random source.
     */
    static KeyPair generateKeyPair(Object cacheKey, String algorithm, Provider provider,
            AlgorithmParameterSpec params, SecureRandom random, byte[] seed) throws GeneralSecurityException {
        if (random == null) {
            random = new SecureRandom();
        }
        if (seed != null) {
            random.setSeed(seed);
        }
        List<Object> key = Arrays.asList(cacheKey, algorithm, provider.getName());
        KeyPairGenerator generator;
        synchronized (generators) {
            generator = generators.get(key);
            if (generator == null) {
                generator = KeyPairGenerator.getInstance(algorithm, provider);
                generators.put(key, generator);
            }
        }
        synchronized (generator) {
            if (params != null) {
                generator.initialize(params, random);
            } else if (cacheKey instanceof Integer) {
                generator.initialize(((Integer) cacheKey).intValue(), random);
            } else {
                throw new GeneralSecurityException("No parameters for " + algorithm + " key pair");
            }
            return generator.generateKeyPair();
        }
    }
}
