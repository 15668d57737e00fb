package com.rsa.sslj.ciphersuite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A jdk.certpath.disabledAlgorithms setting as AlgorithmConstraints. "include P" takes in the entries of
 * security property P. Entries that only concern signed JARs do not apply to TLS and are left out.
 */
final class CertPathConstraints {

    private static final Pattern KEY_SIZE = Pattern.compile("keySize\\s*(<=|<|==|!=|>=|>)\\s*(\\d+)");
    private static final Pattern DENY_AFTER = Pattern.compile("denyAfter\\s+(\\d{4})-(\\d{2})-(\\d{2})");

    private final List<AlgorithmConstraint> entries = new ArrayList<AlgorithmConstraint>();

    CertPathConstraints(String setting) {
        for (String entry : DisabledAlgorithms.entries(setting, new HashSet<String>())) {
            int space = entry.indexOf(' ');
            String algorithm = space < 0 ? entry : entry.substring(0, space);
            AlgorithmConstraint.KeySizeRule keySize = null;
            AlgorithmConstraint.TrustAnchorRule trustAnchor = null;
            AlgorithmConstraint.ExpirationRule expiration = null;
            AlgorithmConstraint.UsageRule usage = null;
            if (space > 0) {
                for (String rule : entry.substring(space + 1).split("&")) {
                    rule = rule.trim();
                    Matcher m;
                    if ((m = KEY_SIZE.matcher(rule)).matches()) {
                        keySize = new AlgorithmConstraint.KeySizeRule(m.group(1), Integer.parseInt(m.group(2)));
                    } else if (rule.equals("jdkCA")) {
                        trustAnchor = new AlgorithmConstraint.TrustAnchorRule(true);
                    } else if ((m = DENY_AFTER.matcher(rule)).matches()) {
                        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        date.clear();
                        date.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                                Integer.parseInt(m.group(3)));
                        expiration = new AlgorithmConstraint.ExpirationRule(date);
                    } else if (rule.startsWith("usage ")) {
                        String uses = " " + rule.substring("usage ".length()).trim() + " ";
                        usage = new AlgorithmConstraint.UsageRule(uses.contains(" SignedJAR "),
                                uses.contains(" TLSServer "), uses.contains(" TLSClient "));
                    }
                }
            }
            if (usage != null && usage.isSignedJar() && !usage.isTlsServer() && !usage.isTlsClient()) {
                continue;
            }
            entries.add(new AlgorithmConstraint(entry, algorithm, keySize, trustAnchor, expiration, usage));
        }
    }

    Collection<AlgorithmConstraint> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
