package com.rsa.sslj.ciphersuite;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A jdk.tls.disabledAlgorithms setting: the names disabled outright (upper-cased) and the
 * "ALG keySize OP N" constraints on DSA, DH, RSA and EC keys. "include P" takes in the entries of
 * security property P. Entries restricted to other uses (e.g. "usage HandshakeSignature") disable no suite.
 */
final class DisabledAlgorithms {

    private static final Pattern KEY_SIZE = Pattern.compile("(\\S+)\\s+keySize\\s*(<=|<|==|!=|>=|>)\\s*(\\d+)");

    private final Set<String> algorithms = new HashSet<String>();
    private final List<KeySizeConstraint> keySizeConstraints = new ArrayList<KeySizeConstraint>();

    DisabledAlgorithms(String setting) {
        for (String entry : entries(setting, new HashSet<String>())) {
            Matcher m = KEY_SIZE.matcher(entry);
            if (m.matches()) {
                String algorithm = m.group(1).toUpperCase();
                if (algorithm.equals("DIFFIEHELLMAN")) {
                    algorithm = "DH";
                }
                if (algorithm.equals("DSA") || algorithm.equals("DH") || algorithm.equals("RSA")
                        || algorithm.equals("EC")) {
                    keySizeConstraints.add(new KeySizeConstraint(algorithm, m.group(2), Integer.parseInt(m.group(3))));
                }
            } else if (!entry.contains(" ")) {
                algorithms.add(entry.toUpperCase());
            }
        }
    }

    /** The setting's entries, trimmed; an entry "include P" is replaced by the entries of security property P. */
    static List<String> entries(String setting, Set<String> included) {
        List<String> entries = new ArrayList<String>();
        if (setting == null) {
            return entries;
        }
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.startsWith("include ")) {
                String property = entry.substring("include ".length()).trim();
                if (included.add(property)) {
                    entries.addAll(entries(Security.getProperty(property), included));
                }
            } else if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    Set<String> getAlgorithms() {
        return Collections.unmodifiableSet(algorithms);
    }

    List<KeySizeConstraint> getKeySizeConstraints() {
        return Collections.unmodifiableList(keySizeConstraints);
    }

    static final class KeySizeConstraint {

        private final String algorithm;
        private final String operator;
        private final int keyLength;

        KeySizeConstraint(String algorithm, String operator, int keyLength) {
            this.algorithm = algorithm;
            this.operator = operator;
            this.keyLength = keyLength;
        }

        /** DSA, DH, RSA or EC. */
        String getAlgorithm() {
            return algorithm;
        }

        String getOperator() {
            return operator;
        }

        int getKeyLength() {
            return keyLength;
        }
    }
}
