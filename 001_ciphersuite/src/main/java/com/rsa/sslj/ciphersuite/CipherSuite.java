/*
 * Builds a registry of SSL/TLS cipher suites once, at class load, and answers lookups and
 * selections against it. Each suite is constructed with its wire code, protocol bit flags and
 * algorithms, then screened against the security-property policy: disabled names, key-size
 * constraints, ephemeral DH limits and the RSA-with-MD5 switch. A suite that passes joins the
 * per-protocol lists in the constructor, and register adds it to the id and name maps and the
 * default, FIPS, anonymous and AEAD lists. The static block then derives the Suite B lists from
 * suites looked up by name. Callers map ids or names to suites, pick a base list by FIPS and Suite
 * B mode, expand protocol versions in priority order, intersect lists and encode them as bytes.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are equal when their numeric codes match, and compareTo orders them by priority,
 * highest first. Every instance is created inside this class, and the constructor itself adds the
 * new suite to the per-protocol lists whenever the policy allows it.
 */
public final class CipherSuite
  implements Comparable
{
  /**
   * Bit values for protocolFlags; the code tests the same bits with the literals 0x1, 0x2, 0x4 and
   * 0x8. Flags 14 (2|4|8) thus mean TLS 1.0, 1.1 and 1.2, and flags 15 add SSL 3.0.
   */
  private static final int SSL3_FLAG = 1;
  private static final int TLS10_FLAG = 2;
  private static final int TLS11_FLAG = 4;
  private static final int TLS12_FLAG = 8;
  private static final int INITIAL_CAPACITY = 100;
  /**
   * Maps the Integer form of a suite's two-byte id to the first suite registered with that id;
   * fromId reads it.
   */
  private static final Map suitesById = new HashMap(100);
  /**
   * Maps upper-cased names to suites. A later suite that shares an id with a registered one only
   * adds its name here, as an alias of the earlier suite, so several names can reach one object.
   */
  private static final Map suitesByName = new HashMap(100);
  /**
   * Every registered suite in registration order, which is also descending priority. It is the
   * base list when neither FIPS nor Suite B applies, and it supplies the tails of the loose Suite
   * B lists.
   */
  private static final List ALL_SUITES = new ArrayList(100);

  /**
   * Suites registered with byDefault true. Outside Suite B preferred mode, getSupportedSuites
   * keeps only these.
   */
  private static final List DEFAULT_SUITES = new ArrayList(50);

  /**
   * Per-protocol lists, filled by the constructor rather than by register, for each suite that
   * carries the bit and passes the policy checks. expandCategories unions them.
   */
  private static final List SSL3_SUITES = new ArrayList(100);
  private static final List TLS10_SUITES = new ArrayList(100);
  private static final List TLS11_SUITES = new ArrayList(100);
  private static final List TLS12_SUITES = new ArrayList(100);
  /**
   * Rows are read through the KeySizeColumn ordinals STRENGTH, FFC, IFC and ECC.
   * getRequiredKeySize takes the first row whose STRENGTH is not below the suite's strength, so
   * rows must stay in ascending STRENGTH order.
   */
  private static final int[][] KEY_SIZE_TABLE = { { 80, 1024, 1024, 223 }, { 112, 2048, 2048, 255 }, { 128, 3072, 3072, 383 }, { 192, 7680, 7680, 511 }, { 256, 15360, 15360, 512 } };

  /**
   * Ordering rank, and compareTo puts larger values first. The static block hands out 99, 98 and
   * so on in registration order, and the two special suites use 0.
   */
  private final int priority;
  /**
   * Integer form of the id bytes. It is the only field that equals, hashCode and the id map use.
   */
  private final Integer code;
  /**
   * The two wire bytes. toBytes copies exactly two bytes from this array for each suite.
   */
  private final byte[] codeBytes;
  private final String name;
  private final KeyExchange keyExchange;
  /**
   * Authentication algorithm name such as RSA, ECDSA or DSA. It is null for the suites registered
   * as anonymous and for the two special suites, which is why isDisabled and matchesKeyAlgorithm
   * null-check it.
   */
  private final String authAlgorithm;
  private final boolean ephemeral;
  private final boolean anonymous;
  private final BulkCipher cipher;
  private final MacAlgorithm mac;
  private final boolean aead;
  private final boolean ecc;
  /**
   * Protocol bit set as described at SSL3_FLAG. It is 0 for the two special suites, which keeps
   * them out of every protocol list and out of the protocol test in isDisabled.
   */
  private final int protocolFlags;
  /**
   * Read once at class load. It is declared above NULL_SUITE because that suite's constructor
   * already runs isDisabled, which reads it.
   */
  private static final DisabledAlgorithms policy = SecurityProperties.getDisabledAlgorithms();

  /**
   * May be null, in which case isDhGroupOutOfRange rejects nothing. Like policy, it has to be
   * initialized before the first constructor call.
   */
  private static final EphemeralDhKeySize dhLimits = SecurityProperties.getEphemeralDhKeySize();

  /**
   * Created with flags 0 and priority 0, so it joins no protocol list and sorts after every suite
   * the static block registers. The static block registers it near the end.
   */
  public static final CipherSuite NULL_SUITE = new CipherSuite(0, 0, new byte[] { 0, 0 }, "SSL_NULL_WITH_NULL_NULL", KeyExchange.NONE, null, BulkCipher.NULL, MacAlgorithm.NONE, false, false, false, false);
  /**
   * Same shape as NULL_SUITE but with its own code, so equals and the id map keep the two apart.
   */
  public static final CipherSuite RENEGOTIATION_SUITE = new CipherSuite(0, 0, new byte[] { 0, -1 }, "TLS_RENEGO_PROTECTION_REQUEST", KeyExchange.NONE, null, BulkCipher.NULL, MacAlgorithm.NONE, false, false, false, false);

  /**
   * Filled by register from the anonymous flag, which the PSK suites below also set.
   */
  public static final List ANONYMOUS_SUITES = new ArrayList(20);
  /**
   * Filled by register for suites constructed with aead true.
   */
  private static final List AEAD_SUITES = new ArrayList(20);
  /**
   * Suites registered with fips true. getApplicableSuites returns this list when FIPS mode is on
   * and no Suite B mode is given.
   */
  private static final List FIPS_SUITES = new ArrayList();
  /**
   * Strict Suite B lists hold only the ECDHE_ECDSA AES GCM and SHA-2 CBC suites, in the order the
   * static block gives. validateSuiteB compares a strict configuration with them element by
   * element.
   */
  private static final List SUITE_B_192_AND_128_STRICT = new ArrayList();
  private static final List SUITE_B_128_AND_192_STRICT = new ArrayList();
  /**
   * Non-strict Suite B lists also include the SHA-1 CBC ECDHE_ECDSA suites. getSupportedSuites
   * returns them directly in preferred mode, and validateSuiteB uses them as the required leading
   * part of a list.
   */
  private static final List SUITE_B_128_AND_192 = new ArrayList();
  private static final List SUITE_B_192_AND_128 = new ArrayList();
  private static final List SUITE_B_128 = new ArrayList();
  private static final List SUITE_B_192 = new ArrayList();
  private static final List SUITE_B_128_STRICT = new ArrayList();
  private static final List SUITE_B_192_STRICT = new ArrayList();
  /**
   * Each loose list is a non-strict Suite B list followed by the other registered suites. They are
   * built at the end of the static block and returned by getApplicableSuites when the mode is not
   * strict.
   */
  private static final List SUITE_B_192_AND_128_LOOSE = new ArrayList();
  private static final List SUITE_B_128_AND_192_LOOSE = new ArrayList();
  private static final List SUITE_B_128_LOOSE = new ArrayList();
  private static final List SUITE_B_192_LOOSE = new ArrayList();
  /**
   * Single-element lists holding the ECDHE_ECDSA AES CBC SHA suite of each key size;
   * isLegacyEcdsa128 and isLegacyEcdsa256 test them.
   */
  private static final List LEGACY_ECDSA_128_SUITES = new ArrayList();
  private static final List LEGACY_ECDSA_256_SUITES = new ArrayList();

  /**
   * Stores the attributes and then, unless a policy check rejects the suite, appends it to each
   * per-protocol list its flags name. register repeats the same checks, so a suite dropped here
   * stays out of the maps too. The contains test compares codes, so a second suite with an
   * existing code is not added twice.
   */
  private CipherSuite(int protocolFlags, int priority, byte[] id, String name, KeyExchange keyExchange, String authAlgorithm, BulkCipher cipher, MacAlgorithm mac, boolean ephemeral, boolean anonymous, boolean aead, boolean ecc)
  {
    this.protocolFlags = protocolFlags;
    this.priority = priority;
    // fromId converts incoming ids with the same toInteger call, so both sides must use it for
    // lookups to match.
    this.code = com.rsa.jsse.engine.util.ByteConverter.toInteger(id);
    this.codeBytes = com.rsa.jsse.engine.util.ByteArrays.copy(id);
    this.name = name;
    this.keyExchange = keyExchange;
    this.authAlgorithm = authAlgorithm;
    this.mac = mac;
    this.ephemeral = ephemeral;
    this.anonymous = anonymous;
    this.cipher = cipher;
    this.aead = aead;
    this.ecc = ecc;

    // RSA key exchange with an MD5 MAC is skipped unless the security property enables it. The
    // early return leaves the fields set but puts the suite in no list.
    if ((mac == MacAlgorithm.MD5) && (keyExchange == KeyExchange.RSA) && (!SecurityProperties.isRsaMd5SignatureEnabled()))
    {
      return;
    }

    // The policy checks run before any list is touched, so a rejected suite never shows up in the
    // results of expandCategories.
    if (isDisabled(this)) {
      return;
    }

    if (isDhGroupOutOfRange(this)) {
      return;
    }

    // Each bit is tested on its own. Flags 3 put the suite in the SSL 3.0 and TLS 1.0 lists; flags
    // 8 put it only in the TLS 1.2 list.
    if ((protocolFlags & 0x1) != 0) {
      if (!SSL3_SUITES.contains(this)) {
        SSL3_SUITES.add(this);
      }
    }

    if ((protocolFlags & 0x2) != 0) {
      if (!TLS10_SUITES.contains(this)) {
        TLS10_SUITES.add(this);
      }

    }

    if ((protocolFlags & 0x4) != 0) {
      if (!TLS11_SUITES.contains(this)) {
        TLS11_SUITES.add(this);
      }

    }

    if ((protocolFlags & 0x8) != 0)
      if (!TLS12_SUITES.contains(this))
        TLS12_SUITES.add(this);
  }

  /**
   * Decides whether a key-size constraint for the named algorithm applies to this suite. EC
   * matches an ECDH key exchange or ECDSA authentication, and RSA matches an RSA key exchange or
   * RSA authentication. DH matches only a DiffieHellman key exchange, and DSA only DSA
   * authentication. KeyAlgorithm.valueOf is case-sensitive and throws IllegalArgumentException for
   * any other name before the switch runs.
   */
  private static boolean matchesKeyAlgorithm(CipherSuite suite, String algorithm)
  {
    KeyAlgorithm keyAlgorithm = KeyAlgorithm.valueOf(algorithm);
    switch (keyAlgorithm) {
    case EC:
      // The key exchange's algorithm name is compared through toString, ignoring case. Each step
      // is null-checked, so a suite with no key exchange or no name still gets the authentication
      // test.
      if (!(((suite.getKeyExchange() != null) && (suite.getKeyExchange().getAlgorithmName() != null) && (suite.getKeyExchange().getAlgorithmName().toString().equalsIgnoreCase("ECDH"))) || ((suite.getAuthAlgorithm() != null) && (suite.getAuthAlgorithm().equalsIgnoreCase("ECDSA")))))
      {
        return false;
      }
      break;
    case RSA:
      if (!(((suite.getKeyExchange() != null) && (suite.getKeyExchange().getAlgorithmName() != null) && (suite.getKeyExchange().getAlgorithmName().toString().equalsIgnoreCase("RSA"))) || ((suite.getAuthAlgorithm() != null) && (suite.getAuthAlgorithm().equalsIgnoreCase("RSA")))))
      {
        return false;
      }
      break;
    case DH:
      // DH has no authentication alternative: a suite signed with DSA whose key exchange is not
      // DiffieHellman does not match.
      if ((suite.getKeyExchange() == null) || (suite.getKeyExchange().getAlgorithmName() == null) || (!suite.getKeyExchange().getAlgorithmName().toString().equalsIgnoreCase("DiffieHellman")))
      {
        return false;
      }
      break;
    case DSA:
      if ((suite.getAuthAlgorithm() == null) || (!suite.getAuthAlgorithm().equalsIgnoreCase("DSA")))
      {
        return false;
      }
      break;
    default:
      throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
    }
    return true;
  }

  /**
   * Maps the suite's cipher strength to a key size for the given algorithm by picking a
   * KEY_SIZE_TABLE row. The algorithm name goes through valueOf first, so an unknown name throws
   * before the strength is read.
   */
  public static int getRequiredKeySize(CipherSuite suite, String algorithm)
  {
    KeyAlgorithm keyAlgorithm = KeyAlgorithm.valueOf(algorithm);
    // A strength below the first row's 80, for example 40, returns 0 without scanning the table.
    if (suite.getStrength() < KEY_SIZE_TABLE[0][KeySizeColumn.STRENGTH.ordinal()])
    {
      return 0;
    }
    try {
      // The loop has an empty body and stops at the first row whose STRENGTH is not below the
      // suite's strength, so sizes round up. Strength 128 passes the 80 and 112 rows and stops at
      // i = 2, giving 383 for EC and 3072 for RSA, DH and DSA. Strength 100 stops at the 112 row.
      int i;
      for (i = 0; (i < KEY_SIZE_TABLE.length) && 
        (suite.getStrength() > KEY_SIZE_TABLE[i][KeySizeColumn.STRENGTH.ordinal()]); i++);
      switch (keyAlgorithm)
      {
      case EC:
        return KEY_SIZE_TABLE[i][KeySizeColumn.ECC.ordinal()];
      case RSA:
        return KEY_SIZE_TABLE[i][KeySizeColumn.IFC.ordinal()];
      // DH and DSA share the FFC column.
      case DH:
      case DSA:
        return KEY_SIZE_TABLE[i][KeySizeColumn.FFC.ordinal()];
      default:
        return 0;
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // A strength above the last row's 256 runs i to 5, past the table, and the index exception
      // is reported as IllegalArgumentException.
      throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
    }
  }

  // True when every protocol version the suite supports is listed as disabled.
  private static boolean isEnabledByProtocol(CipherSuite suite)
  {
    // Flags 0 short-circuit to false, so the two special suites are never rejected here. Example:
    // flags 14 need TLSV1, TLSV1.1 and TLSV1.2 all in the policy's algorithm set; with only TLSV1
    // listed, the result is false.
    return (suite.protocolFlags != 0) && ((((suite.protocolFlags & 0x1) == 0) || (policy.getAlgorithms().contains("SSLV3"))) && (((suite.protocolFlags & 0x2) == 0) || (policy.getAlgorithms().contains("TLSV1"))) && (((suite.protocolFlags & 0x4) == 0) || (policy.getAlgorithms().contains("TLSV1.1"))) && (((suite.protocolFlags & 0x8) == 0) || (policy.getAlgorithms().contains("TLSV1.2"))));
  }

  /**
   * Rejects the suite when any constraint whose algorithm applies to it is met by the required key
   * size. Constraints for other algorithms are skipped, and an operator outside the six handled
   * strings matches nothing.
   */
  private static boolean isDisabledByKeySize(CipherSuite suite)
  {
    List<DisabledAlgorithms.KeySizeConstraint> constraints = policy.getKeySizeConstraints();
    for (DisabledAlgorithms.KeySizeConstraint constraint : constraints) {
      if (!matchesKeyAlgorithm(suite, constraint.getAlgorithm())) continue;
      // Example: a constraint RSA < 2048 against a suite of strength 80 computes 1024 and disables
      // the suite, while strength 128 computes 3072 and keeps it.
      int keySize = getRequiredKeySize(suite, constraint.getAlgorithm());
      if (((constraint.getOperator().equals("<=")) && (keySize <= constraint.getKeyLength())) || ((constraint.getOperator().equals("<")) && (keySize < constraint.getKeyLength())) || ((constraint.getOperator().equals("==")) && (keySize == constraint.getKeyLength())) || ((constraint.getOperator().equals("!=")) && (keySize != constraint.getKeyLength())) || ((constraint.getOperator().equals(">=")) && (keySize >= constraint.getKeyLength())) || ((constraint.getOperator().equals(">")) && (keySize > constraint.getKeyLength())))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs the tests in this order: disabled protocols, the key exchange's upper-cased toString,
   * anonymous key exchange when ANON is listed, the authentication algorithm, the cipher part of
   * the name, the first part of the cipher name, the MAC name, the whole name, and last the
   * key-size constraints. The first hit returns true.
   */
  private static boolean isDisabled(CipherSuite suite) {
    if (isEnabledByProtocol(suite)) {
      return true;
    }

    if ((suite.getKeyExchange() != null) && (policy.getAlgorithms().contains(suite.getKeyExchange().toString().toUpperCase())))
    {
      return true;
    }

    // One ANON entry in the policy rejects every key exchange whose upper-cased toString contains
    // ANON, without listing each one.
    if ((suite.getKeyExchange() != null) && (policy.getAlgorithms().contains("ANON")) && (suite.getKeyExchange().toString().toUpperCase().contains("ANON")))
    {
      return true;
    }

    if ((suite.getAuthAlgorithm() != null) && (policy.getAlgorithms().contains(suite.getAuthAlgorithm().toUpperCase()))) {
      return true;
    }

    // Bulk cipher part of the suite name, between "_WITH_" and the last '_'.
    int start = suite.getName().toUpperCase().indexOf("_WITH_") + "_WITH_".length();

    // Example: TLS_RSA_WITH_AES_128_CBC_SHA gives start 13 and ends at the last underscore, so
    // AES_128_CBC is looked up. A name without _WITH_ makes indexOf return -1 and start 5, and the
    // start < end test guards the substring.
    int end = suite.getName().lastIndexOf('_');

    if ((start < end) && (policy.getAlgorithms().contains(suite.getName().substring(start, end).toUpperCase()))) {
      return true;
    }

    // The split cuts at the first slash and any spaces around it, so a cipher name of the form
    // AES/CBC/NoPadding is looked up as AES.
    if ((suite.getCipherName() != null) && (policy.getAlgorithms().contains(suite.getCipherName().split("\\s*(/\\s*)")[0].toUpperCase()))) {
      return true;
    }

    if ((suite.getMacAlgorithm() != null) && (policy.getAlgorithms().contains(suite.getMacAlgorithm().toUpperCase()))) {
      return true;
    }

    if ((suite.getName() != null) && (policy.getAlgorithms().contains(suite.getName().toUpperCase()))) {
      return true;
    }

    return isDisabledByKeySize(suite);
  }

  /**
   * Rejects suites with a DiffieHellman key exchange whose required DH size falls outside the
   * configured ephemeral DH limits. Other suites pass, and every suite passes when no limits are
   * configured.
   */
  private static boolean isDhGroupOutOfRange(CipherSuite suite)
  {
    // The size is computed before the guards below, so getRequiredKeySize runs for every suite,
    // including those the guards then let through.
    int keySize = getRequiredKeySize(suite, "DH");
    if (dhLimits == null) {
      return false;
    }
    if (!matchesKeyAlgorithm(suite, "DH")) {
      return false;
    }

    // Anonymous DH suites must fall between getKeySize and getEffectiveKeySize. Those inside that
    // band still face the general bounds below.
    if ((suite.getKeyExchange().toString().toUpperCase().contains("ANON")) && ((keySize < dhLimits.getKeySize()) || (keySize > dhLimits.getEffectiveKeySize())))
    {
      return true;
    }

    // Both bounds are inclusive, so a size equal to getDefaultKeySize or getMaxKeySize is kept. A
    // suite of strength under 80 arrives here with size 0 and is dropped whenever the lower bound
    // is above 0.
    return (keySize < dhLimits.getDefaultKeySize()) || (keySize > dhLimits.getMaxKeySize());
  }

  public int getMacSize() {
    return this.mac.getMacSize();
  }

  public int getKeySize() {
    return this.cipher.getKeySize();
  }

  public byte[] getCodeBytes() {
    return com.rsa.jsse.engine.util.ByteArrays.copy(this.codeBytes);
  }

  public String getName()
  {
    return this.name;
  }

  public KeyExchange getKeyExchange() {
    return this.keyExchange;
  }

  public String getAuthAlgorithm() {
    return this.authAlgorithm;
  }

  public String getCipherName() {
    return this.cipher.getName();
  }

  public int getStrength() {
    return this.cipher.getStrength();
  }

  public int getIvLength() {
    return this.cipher.getIvLength();
  }

  public String getMacAlgorithm() {
    return this.mac.getAlgorithmName();
  }

  /**
   * Prefixes the MAC algorithm name with Hmac; a MAC named X gives HmacX.
   */
  public String getHmacName() {
    return "Hmac" + this.mac.getAlgorithmName();
  }

  public boolean isEphemeral() {
    return this.ephemeral;
  }

  public boolean isAnonymous() {
    return this.anonymous;
  }

  public boolean isAead() {
    return this.aead;
  }

  public boolean isEcc() {
    return this.ecc;
  }

  /**
   * Each of these four tests reads one bit of protocolFlags. Flags 15 make all four true, and
   * flags 8 make only isTls12 true.
   */
  public boolean isSsl3() {
    return (this.protocolFlags & 0x1) > 0;
  }

  public boolean isTls10() {
    return (this.protocolFlags & 0x2) > 0;
  }

  public boolean isTls11() {
    return (this.protocolFlags & 0x4) > 0;
  }

  public boolean isTls12() {
    return (this.protocolFlags & 0x8) > 0;
  }

  /**
   * These membership tests go through List.contains and therefore through equals, so only codes
   * are compared.
   */
  public boolean isSuiteB128And192() {
    return SUITE_B_128_AND_192.contains(this);
  }

  public boolean isSuiteB128() {
    return SUITE_B_128.contains(this);
  }

  public boolean isSuiteB192() {
    return SUITE_B_192.contains(this);
  }

  /**
   * Each legacy list holds a single suite, so these tests pick out exactly the ECDHE_ECDSA AES CBC
   * SHA suite of that key size.
   */
  public boolean isLegacyEcdsa128() {
    return LEGACY_ECDSA_128_SUITES.contains(this);
  }

  public boolean isLegacyEcdsa256() {
    return LEGACY_ECDSA_256_SUITES.contains(this);
  }

  public boolean isSuiteB128Strict() {
    return SUITE_B_128_STRICT.contains(this);
  }

  public boolean isSuiteB192Strict() {
    return SUITE_B_192_STRICT.contains(this);
  }

  /**
   * Subtracts this priority from the other's, so the higher priority sorts first: 99 against 98
   * gives -1, putting the 99 suite ahead. Priorities stay within 0 to 99, so the subtraction
   * cannot overflow. An argument that is not a CipherSuite fails the cast with ClassCastException.
   */
  @Override
  public int compareTo(Object other) {
    return ((CipherSuite)other).priority - this.priority;
  }

  @Override
  public String toString() {
    return this.name;
  }

  /**
   * Maps each wire id to a registered suite, keeping input order and duplicates. Unknown or null
   * ids are dropped and, in verbose debug mode, logged.
   */
  public static List fromIds(byte[][] ids) {
    ArrayList<CipherSuite> suites = new ArrayList(ids.length);
    for (int i = 0; i < ids.length; i++) {
      CipherSuite suite = fromId(ids[i]);
      if (suite != null) {
        suites.add(suite);
      } else if (Debug.isVerbose()) {
        Debug.println("Filtering out unknown cipher suite:", ids[i], true);
      }
    }
    return suites;
  }

  /**
   * Looks names up without regard to case and drops unknown names and repeats, so the first
   * occurrence fixes each suite's place. A null entry throws NullPointerException from
   * toUpperCase.
   */
  public static List fromNames(String[] names) {
    ArrayList<CipherSuite> suites = new ArrayList(names.length);
    for (int i = 0; i < names.length; i++) {
      CipherSuite suite = fromName(names[i]);
      if ((suite != null) && (!suites.contains(suite))) {
        suites.add(suite);
      }
    }
    return suites;
  }

  /**
   * Returns the first suite in the order of preferred that supported also contains, so the
   * preferred list decides. Null entries are passed over, and null is returned when nothing
   * matches. With excludeAnonymous set, suites flagged anonymous, the PSK ones included, are
   * skipped.
   */
  public static CipherSuite selectSuite(List preferred, List supported, boolean excludeAnonymous) {
    Iterator iterator = preferred.iterator();
    while (iterator.hasNext()) {
      CipherSuite suite = (CipherSuite)iterator.next();
      if ((suite != null) && (supported.contains(suite)) && ((!excludeAnonymous) || (!suite.isAnonymous())))
      {
        return suite;
      }
    }
    return null;
  }

  /**
   * Writes each suite's two code bytes at offset i*2; a three-entry list yields six bytes, with
   * the third suite at offsets 4 and 5. A null entry is skipped but keeps its two slots, so the
   * output length is twice the list size.
   */
  public static byte[] toBytes(List suites) {
    byte[] bytes = new byte[suites.size() * 2];

    for (int i = 0; i < suites.size(); i++) {
      if (suites.get(i) == null) continue;
      System.arraycopy(((CipherSuite)suites.get(i)).codeBytes, 0, bytes, i * 2, 2);
    }

    return bytes;
  }

  /**
   * True as soon as any non-null entry was constructed with ecc true; an empty list gives false.
   */
  public static boolean hasEccSuite(List suites) {
    for (int i = 0; i < suites.size(); i++)
      if (suites.get(i) != null)
        if (((CipherSuite)suites.get(i)).ecc) return true;
    return false;
  }

  /**
   * Repeats the constructor's policy checks, then indexes the suite by code and upper-cased name
   * and appends it to the lists that its flags and arguments select. Registration order sets list
   * order, so the order of the static block is the preference order.
   */
  private static void register(CipherSuite suite, boolean fips, boolean byDefault)
  {
    // Compares MAC names where the constructor compares the enum, but both reject RSA key exchange
    // with MD5 when the property is off.
    if ((suite.getMacAlgorithm().equals(MacAlgorithm.MD5.getAlgorithmName())) && (suite.getKeyExchange() == KeyExchange.RSA) && (!SecurityProperties.isRsaMd5SignatureEnabled()))
    {
      return;
    }

    if (isDisabled(suite)) {
      return;
    }

    if (isDhGroupOutOfRange(suite)) {
      return;
    }

    // When the code is already registered, the first suite stays. The new name is stored as an
    // alias for it, and no list gains a second entry.
    CipherSuite existing = (CipherSuite)suitesById.get(suite.code);
    if (existing != null) {
      suitesByName.put(suite.name.toUpperCase(), existing);
      return;
    }

    suitesByName.put(suite.name.toUpperCase(), suite);
    suitesById.put(suite.code, suite);

    if (byDefault) {
      DEFAULT_SUITES.add(suite);
    }

    if (fips) {
      FIPS_SUITES.add(suite);
    }

    ALL_SUITES.add(suite);

    if (suite.anonymous) {
      ANONYMOUS_SUITES.add(suite);
    }

    if (suite.aead)
      AEAD_SUITES.add(suite);
  }

  /**
   * Unions the per-protocol lists for each ProtocolVersion in categories, compared by identity;
   * other entries are ignored. The HashSet drops suites shared by several versions, such as a
   * flags-14 suite requested under both TLS 1.0 and TLS 1.2. The sort then restores descending
   * priority, since set order is arbitrary.
   */
  public static List expandCategories(List categories)
  {
    Set suites = new HashSet(100);
    for (Object category : categories)
    {
      if (category == ProtocolVersion.SSL3) {
        suites.addAll(SSL3_SUITES);
      } else if (category == ProtocolVersion.TLS10) {
        suites.addAll(TLS10_SUITES);
      } else if (category == ProtocolVersion.TLS11) {
        suites.addAll(TLS11_SUITES);
      } else if (category == ProtocolVersion.TLS12) {
        suites.addAll(TLS12_SUITES);
      }
    }
    ArrayList sorted = new ArrayList(suites);
    Collections.sort(sorted);
    return sorted;
  }

  /**
   * In Suite B preferred mode with SuiteBSupport active, returns one of the shared non-strict
   * Suite B lists itself. Otherwise it copies the applicable list and keeps only default suites,
   * in the order of the applicable list.
   */
  public static List getSupportedSuites(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
    boolean preferred = (suiteBMode != null) && (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED);

    if ((preferred) && (SuiteBSupport.isActive(suiteBMode))) {
      SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();
      if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128)
        return SUITE_B_128;
      if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192)
        return SUITE_B_192;
      if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128_AND_192)
        return SUITE_B_128_AND_192;
      // Any level other than the three above, LEVEL_192_AND_128 included, gets the 192-then-128
      // list.
      return SUITE_B_192_AND_128;
    }

    // The copy is needed because getApplicableSuites returns shared static lists, and retainAll
    // would otherwise shrink them for every later caller.
    ArrayList<CipherSuite> suites = new ArrayList(getApplicableSuites(fipsMode, suiteBMode));
    suites.retainAll(DEFAULT_SUITES);
    return suites;
  }

  /**
   * The result follows the order of expandCategories, which is descending priority, not the order
   * of the supported list. Only suites present in both survive.
   */
  public static List filterSupportedSuites(FIPS140Mode fipsMode, SuiteBMode suiteBMode, List categories)
  {
    List supported = getSupportedSuites(fipsMode, suiteBMode);
    ArrayList suites = new ArrayList(expandCategories(categories));
    suites.retainAll(supported);
    return suites;
  }

  /**
   * Returns null for a null id or for a code that was never registered.
   */
  public static CipherSuite fromId(byte[] id) {
    if (id == null) {
      return null;
    }
    return (CipherSuite)suitesById.get(com.rsa.jsse.engine.util.ByteConverter.toInteger(id));
  }

  /**
   * Lookup ignores case because register stores names upper-cased. An alias returns the first
   * suite registered with that code, and a null name throws NullPointerException.
   */
  public static CipherSuite fromName(String name) {
    return (CipherSuite)suitesByName.get(name.toUpperCase());
  }

  /**
   * Chooses the base list. Without a Suite B mode it is the FIPS list in FIPS mode and otherwise
   * every registered suite; with one, it is the strict or loose list for the level. A level the
   * switch does not handle, such as NONE, falls back to the FIPS or full list. The lists returned
   * are the shared static ones, so a caller that wants to change one must copy it first.
   */
  public static List getApplicableSuites(FIPS140Mode fipsMode, SuiteBMode suiteBMode)
  {
    boolean fips = FIPS140Mode.isFIPSMode(fipsMode);
    if (suiteBMode == null) {
      return fips ? FIPS_SUITES : ALL_SUITES;
    }

    switch (suiteBMode.getSecurityLevel()) {
    case LEVEL_128_AND_192:
      return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_AND_192_STRICT : SUITE_B_128_AND_192_LOOSE;
    case LEVEL_192_AND_128:
      return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_AND_128_STRICT : SUITE_B_192_AND_128_LOOSE;
    case LEVEL_128:
      return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT : SUITE_B_128_LOOSE;
    case LEVEL_192:
      return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT : SUITE_B_192_LOOSE;
    }
    return fips ? FIPS_SUITES : ALL_SUITES;
  }

  /**
   * Keeps the order and duplicates of first and drops entries missing from second, comparing
   * suites by code.
   */
  public static List intersect(List first, List second)
  {
    ArrayList<CipherSuite> result = new ArrayList(first);
    result.retainAll(second);
    return result;
  }

  /**
   * Checks from TLS 1.2 downward and returns the first version the suite supports whose code is at
   * most maxVersion, which is the highest such version, or null. Example: flags 14 with maxVersion
   * at the TLS 1.1 code returns TLS11, while flags 8 with the same limit returns null.
   */
  public static ProtocolVersion getMinimumProtocol(CipherSuite suite, int maxVersion)
  {
    if ((suite.isTls12()) && (maxVersion >= ProtocolVersion.TLS12.getVersionCode()))
      return ProtocolVersion.TLS12;
    if ((suite.isTls11()) && (maxVersion >= ProtocolVersion.TLS11.getVersionCode()))
      return ProtocolVersion.TLS11;
    if ((suite.isTls10()) && (maxVersion >= ProtocolVersion.TLS10.getVersionCode()))
      return ProtocolVersion.TLS10;
    if ((suite.isSsl3()) && (maxVersion >= ProtocolVersion.SSL3.getVersionCode())) {
      return ProtocolVersion.SSL3;
    }
    return null;
  }

  @Override
  public int hashCode()
  {
    // Works out to 31 plus the hash of code, matching equals, which also looks only at code; name
    // and priority take no part.
    return 31 * 1 + (this.code == null ? 0 : this.code.hashCode());
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (getClass() != other.getClass()) {
      return false;
    }
    CipherSuite suite = (CipherSuite)other;
    // Two suites with the same code are equal even if their names differ, so contains, retainAll
    // and removeAll treat an alias and its suite as one.
    if (this.code == null) {
      if (suite.code != null) {
        return false;
      }
    } else if (!this.code.equals(suite.code))
      return false;
    return true;
  }

  /**
   * Throws IllegalArgumentException when a configured suite list does not fit the Suite B mode; a
   * null mode or level NONE accepts any list. Strict mode requires the list to equal the strict
   * list exactly, order included.
   */
  public static void validateSuiteB(SuiteBMode suiteBMode, List suites)
  {
    if ((suiteBMode == null) || (suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.NONE))
    {
      return;
    }

    int prefixLength = 0;
    List expected = null;

    switch (suiteBMode.getSecurityLevel()) {
    case LEVEL_128_AND_192:
      expected = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_AND_192_STRICT : SUITE_B_128_AND_192;

      // The prefix lengths equal the sizes of the matching expected lists: 4 or 6 for the combined
      // levels, 2 or 3 for the single ones.
      prefixLength = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;

      break;
    case LEVEL_192_AND_128:
      expected = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_AND_128_STRICT : SUITE_B_192_AND_128;

      prefixLength = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;

      break;
    case LEVEL_128:
      expected = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT : SUITE_B_128;

      prefixLength = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;

      break;
    case LEVEL_192:
      expected = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT : SUITE_B_192;

      prefixLength = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;
    case NONE:
    }

    if (expected != null)
    {
      if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT)
      {
        if (!expected.equals(suites)) {
          throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
        }
      }
      else
      {
        // Outside strict mode only the leading suites have to match.
        if ((suites == null) || (suites.size() < prefixLength)) {
          // A null or too-short list becomes null, which no list equals, so it is rejected.
          // Example, LEVEL_128 non-strict: a list that starts with the ECDHE_ECDSA AES 128 GCM,
          // AES 128 CBC SHA256 and AES 128 CBC SHA suites, in that order, passes whatever follows;
          // swapping the first two fails.
          suites = null;
        } else {
          suites = suites.subList(0, prefixLength);
        }

        if (!expected.equals(suites))
          throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
      }
    }
  }

  /**
   * Registers the suites in preference order. Each constructor call passes flags, priority, id,
   * name, key exchange, authentication, cipher, MAC, ephemeral, anonymous, aead and ecc, and
   * register then takes the fips and byDefault switches. Inserting a suite shifts the priority of
   * every suite after it.
   */
  static
  {
    // The pre-decrement makes the first suite 99, and each later suite gets a strictly smaller
    // value; all stay above the 0 of the special suites.
    int i = 100;

    // Flags 8 mark suites for TLS 1.2 only. This first run is registered with fips and byDefault
    // true and forms the default set.
    register(new CipherSuite(8, --i, new byte[] { -64, 47 }, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, true, false, true, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 43 }, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, true, false, true, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 48 }, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, true, false, true, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 44 }, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, true, false, true, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 39 }, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, true, false, false, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 35 }, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, true, false, false, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 40 }, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA384, true, false, false, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { -64, 36 }, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA384, true, false, false, true), true, true);

    // Flags 14 allow TLS 1.0 through 1.2 for these SHA-1 ECDHE suites.
    register(new CipherSuite(14, --i, new byte[] { -64, 19 }, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, true, false, false, true), true, true);

    register(new CipherSuite(14, --i, new byte[] { -64, 9 }, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, true, false, false, true), true, true);

    register(new CipherSuite(14, --i, new byte[] { -64, 20 }, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, true, false, false, true), true, true);

    register(new CipherSuite(14, --i, new byte[] { -64, 10 }, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, true, false, false, true), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -98 }, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, true, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -94 }, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, true, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -97 }, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, true, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -93 }, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, true, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 103 }, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, true, false, false, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 64 }, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, true, false, false, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 107 }, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, true, false, false, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 106 }, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, true, false, false, false), true, true);

    // Flags 15 add SSL 3.0 to the three TLS versions.
    register(new CipherSuite(15, --i, new byte[] { 0, 51 }, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, true, false, false, false), true, true);

    register(new CipherSuite(15, --i, new byte[] { 0, 50 }, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, true, false, false, false), true, true);

    register(new CipherSuite(15, --i, new byte[] { 0, 57 }, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", KeyExchange.DHE_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, true, false, false, false), true, true);

    register(new CipherSuite(15, --i, new byte[] { 0, 56 }, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", KeyExchange.DHE_DSS, "DSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, true, false, false, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -100 }, "TLS_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.RSA, "RSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, -99 }, "TLS_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.RSA, "RSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, false, true, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 60 }, "TLS_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, false, false, false), true, true);

    register(new CipherSuite(8, --i, new byte[] { 0, 61 }, "TLS_RSA_WITH_AES_256_CBC_SHA256", KeyExchange.RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, false, false, false, false), true, true);

    register(new CipherSuite(15, --i, new byte[] { 0, 47 }, "TLS_RSA_WITH_AES_128_CBC_SHA", KeyExchange.RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, false, false, false), true, true);

    register(new CipherSuite(15, --i, new byte[] { 0, 53 }, "TLS_RSA_WITH_AES_256_CBC_SHA", KeyExchange.RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, false, false, false), true, true);

    // From here on byDefault is false. These suites are registered, and placed in FIPS_SUITES when
    // fips is true, but getSupportedSuites drops them outside Suite B preferred mode.
    register(new CipherSuite(8, --i, new byte[] { -64, 49 }, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, false, true, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 45 }, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, false, true, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 50 }, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, false, true, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 46 }, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, false, true, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 41 }, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, false, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 37 }, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, false, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 42 }, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA384, false, false, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { -64, 38 }, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA384, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 14 }, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 4 }, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 15 }, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", KeyExchange.ECDH_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 5 }, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -96 }, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, false, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -92 }, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, false, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -95 }, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, false, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -91 }, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, false, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 63 }, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, false, false, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 62 }, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, false, false, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 105 }, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, false, false, false, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 104 }, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 49 }, "TLS_DH_RSA_WITH_AES_128_CBC_SHA", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 48 }, "TLS_DH_DSS_WITH_AES_128_CBC_SHA", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 55 }, "TLS_DH_RSA_WITH_AES_256_CBC_SHA", KeyExchange.DH_RSA, "RSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 54 }, "TLS_DH_DSS_WITH_AES_256_CBC_SHA", KeyExchange.DH_DSS, "DSA", BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 18 }, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, true, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 8 }, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, true, false, false, true), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 22 }, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.DHE_RSA, "RSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, true, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 19 }, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", KeyExchange.DHE_DSS, "DSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, true, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 10 }, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.RSA, "RSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 13 }, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDH_RSA, "RSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 3 }, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 16 }, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.DH_RSA, "RSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 13 }, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", KeyExchange.DH_DSS, "DSA", BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, false, false, false), true, false);

    // The DES suites get fips false and flags 3, so they appear only for SSL 3.0 and TLS 1.0 and
    // never in FIPS_SUITES.
    register(new CipherSuite(3, --i, new byte[] { 0, 21 }, "SSL_DHE_RSA_WITH_DES_CBC_SHA", KeyExchange.DHE_RSA, "RSA", BulkCipher.DES_CBC, MacAlgorithm.SHA1, true, false, false, false), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 18 }, "SSL_DHE_DSS_WITH_DES_CBC_SHA", KeyExchange.DHE_DSS, "DSA", BulkCipher.DES_CBC, MacAlgorithm.SHA1, true, false, false, false), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 9 }, "SSL_RSA_WITH_DES_CBC_SHA", KeyExchange.RSA, "RSA", BulkCipher.DES_CBC, MacAlgorithm.SHA1, false, false, false, false), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 15 }, "SSL_DH_RSA_WITH_DES_CBC_SHA", KeyExchange.DH_RSA, "RSA", BulkCipher.DES_CBC, MacAlgorithm.SHA1, false, false, false, false), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 12 }, "SSL_DH_DSS_WITH_DES_CBC_SHA", KeyExchange.DH_DSS, "DSA", BulkCipher.DES_CBC, MacAlgorithm.SHA1, false, false, false, false), false, false);

    // Anonymous suites pass a null authentication algorithm and anonymous true, which puts them in
    // ANONYMOUS_SUITES.
    register(new CipherSuite(14, --i, new byte[] { -64, 24 }, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", KeyExchange.ECDH_ANON, null, BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, true, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 25 }, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA", KeyExchange.ECDH_ANON, null, BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, true, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -90 }, "TLS_DH_anon_WITH_AES_128_GCM_SHA256", KeyExchange.DH_ANON, null, BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, true, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -89 }, "TLS_DH_anon_WITH_AES_256_GCM_SHA384", KeyExchange.DH_ANON, null, BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, true, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 108 }, "TLS_DH_anon_WITH_AES_128_CBC_SHA256", KeyExchange.DH_ANON, null, BulkCipher.AES_128_CBC, MacAlgorithm.SHA256, false, true, false, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 109 }, "TLS_DH_anon_WITH_AES_256_CBC_SHA256", KeyExchange.DH_ANON, null, BulkCipher.AES_256_CBC, MacAlgorithm.SHA256, false, true, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 52 }, "TLS_DH_anon_WITH_AES_128_CBC_SHA", KeyExchange.DH_ANON, null, BulkCipher.AES_128_CBC, MacAlgorithm.SHA1, false, true, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 58 }, "TLS_DH_anon_WITH_AES_256_CBC_SHA", KeyExchange.DH_ANON, null, BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, true, false, false), true, false);

    // The PSK suites are flagged anonymous too, so selectSuite with excludeAnonymous skips them.
    register(new CipherSuite(8, --i, new byte[] { 0, -88 }, "TLS_PSK_WITH_AES_128_GCM_SHA256", KeyExchange.PSK, null, BulkCipher.AES_128_GCM, MacAlgorithm.SHA256, false, true, true, false), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, -87 }, "TLS_PSK_WITH_AES_256_GCM_SHA384", KeyExchange.PSK, null, BulkCipher.AES_256_GCM, MacAlgorithm.SHA384, false, true, true, false), true, false);

    register(new CipherSuite(14, --i, new byte[] { 0, -115 }, "TLS_PSK_WITH_AES_256_CBC_SHA", KeyExchange.PSK, null, BulkCipher.AES_256_CBC, MacAlgorithm.SHA1, false, true, false, false), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 23 }, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDH_ANON, null, BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, true, false, true), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 27 }, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", KeyExchange.DH_ANON, null, BulkCipher.TRIPLE_DES, MacAlgorithm.SHA1, false, true, false, false), true, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 26 }, "SSL_DH_anon_WITH_DES_CBC_SHA", KeyExchange.DH_ANON, null, BulkCipher.DES_CBC, MacAlgorithm.SHA1, false, true, false, false), false, false);

    // Flags 2 restrict these RC4 suites to TLS 1.0.
    register(new CipherSuite(2, --i, new byte[] { -64, 17 }, "TLS_ECDHE_RSA_WITH_RC4_128_SHA", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.RC4_128, MacAlgorithm.SHA1, true, false, false, true), false, false);

    register(new CipherSuite(2, --i, new byte[] { -64, 7 }, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.RC4_128, MacAlgorithm.SHA1, true, false, false, true), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 5 }, "SSL_RSA_WITH_RC4_128_SHA", KeyExchange.RSA, "RSA", BulkCipher.RC4_128, MacAlgorithm.SHA1, false, false, false, false), false, false);

    // RSA key exchange with an MD5 MAC, so both the constructor and register drop this suite
    // unless the RSA-MD5 security property is enabled.
    register(new CipherSuite(3, --i, new byte[] { 0, 4 }, "SSL_RSA_WITH_RC4_128_MD5", KeyExchange.RSA, "RSA", BulkCipher.RC4_128, MacAlgorithm.MD5, false, false, false, false), false, false);

    register(new CipherSuite(2, --i, new byte[] { -64, 12 }, "TLS_ECDH_RSA_WITH_RC4_128_SHA", KeyExchange.ECDH_RSA, "RSA", BulkCipher.RC4_128, MacAlgorithm.SHA1, false, false, false, true), false, false);

    register(new CipherSuite(2, --i, new byte[] { -64, 2 }, "TLS_ECDH_ECDSA_WITH_RC4_128_SHA", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.RC4_128, MacAlgorithm.SHA1, false, false, false, true), false, false);

    register(new CipherSuite(2, --i, new byte[] { -64, 22 }, "TLS_ECDH_anon_WITH_RC4_128_SHA", KeyExchange.ECDH_ANON, null, BulkCipher.RC4_128, MacAlgorithm.SHA1, false, true, false, true), false, false);

    register(new CipherSuite(3, --i, new byte[] { 0, 24 }, "SSL_DH_anon_WITH_RC4_128_MD5", KeyExchange.DH_ANON, null, BulkCipher.RC4_128, MacAlgorithm.MD5, false, true, false, false), false, false);

    // The NULL-cipher suites come last in the list, so they hold the lowest priorities above the
    // special suites.
    register(new CipherSuite(14, --i, new byte[] { -64, 16 }, "TLS_ECDHE_RSA_WITH_NULL_SHA", KeyExchange.ECDHE_RSA, "RSA", BulkCipher.NULL, MacAlgorithm.SHA1, true, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 6 }, "TLS_ECDHE_ECDSA_WITH_NULL_SHA", KeyExchange.ECDHE_ECDSA, "ECDSA", BulkCipher.NULL, MacAlgorithm.SHA1, true, false, false, true), true, false);

    register(new CipherSuite(8, --i, new byte[] { 0, 59 }, "TLS_RSA_WITH_NULL_SHA256", KeyExchange.RSA, "RSA", BulkCipher.NULL, MacAlgorithm.SHA256, false, false, false, false), true, false);

    register(new CipherSuite(15, --i, new byte[] { 0, 2 }, "SSL_RSA_WITH_NULL_SHA", KeyExchange.RSA, "RSA", BulkCipher.NULL, MacAlgorithm.SHA1, false, false, false, false), true, false);

    // Flags 7 cover SSL 3.0, TLS 1.0 and TLS 1.1.
    register(new CipherSuite(7, --i, new byte[] { 0, 1 }, "SSL_RSA_WITH_NULL_MD5", KeyExchange.RSA, "RSA", BulkCipher.NULL, MacAlgorithm.MD5, false, false, false, false), false, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 11 }, "TLS_ECDH_RSA_WITH_NULL_SHA", KeyExchange.ECDH_RSA, "RSA", BulkCipher.NULL, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 1 }, "TLS_ECDH_ECDSA_WITH_NULL_SHA", KeyExchange.ECDH_ECDSA, "ECDSA", BulkCipher.NULL, MacAlgorithm.SHA1, false, false, false, true), true, false);

    register(new CipherSuite(14, --i, new byte[] { -64, 21 }, "TLS_ECDH_anon_WITH_NULL_SHA", KeyExchange.ECDH_ANON, null, BulkCipher.NULL, MacAlgorithm.SHA1, false, true, false, true), true, false);

    // Registered last, so they take the final places in ALL_SUITES. Flags 0 keep them out of every
    // protocol list, and fips and byDefault false keep them out of the FIPS and default lists.
    register(NULL_SUITE, false, false);
    register(RENEGOTIATION_SUITE, false, false);

    // fromName returns null for any of these suites that the policy removed, and that null is then
    // stored in the Suite B lists. selectSuite, toBytes and hasEccSuite skip null entries.
    CipherSuite ecdsaAes256Gcm = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
    CipherSuite ecdsaAes256CbcSha384 = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
    CipherSuite ecdsaAes128Gcm = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
    CipherSuite ecdsaAes128CbcSha256 = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
    CipherSuite ecdsaAes256CbcSha = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
    CipherSuite ecdsaAes128CbcSha = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
    LEGACY_ECDSA_256_SUITES.add(ecdsaAes256CbcSha);
    LEGACY_ECDSA_128_SUITES.add(ecdsaAes128CbcSha);

    // Array order is the required order, because validateSuiteB compares lists by position and
    // getSupportedSuites hands these lists out as preference lists.
    CipherSuite[] suiteB192And128Strict = { ecdsaAes256Gcm, ecdsaAes256CbcSha384, ecdsaAes128Gcm, ecdsaAes128CbcSha256 };
    CipherSuite[] suiteB128And192Strict = { ecdsaAes128Gcm, ecdsaAes128CbcSha256, ecdsaAes256Gcm, ecdsaAes256CbcSha384 };
    CipherSuite[] suiteB128Strict = { ecdsaAes128Gcm, ecdsaAes128CbcSha256 };
    CipherSuite[] suiteB192Strict = { ecdsaAes256Gcm, ecdsaAes256CbcSha384 };
    CipherSuite[] suiteB192And128 = { ecdsaAes256Gcm, ecdsaAes256CbcSha384, ecdsaAes256CbcSha, ecdsaAes128Gcm, ecdsaAes128CbcSha256, ecdsaAes128CbcSha };
    CipherSuite[] suiteB128And192 = { ecdsaAes128Gcm, ecdsaAes128CbcSha256, ecdsaAes128CbcSha, ecdsaAes256Gcm, ecdsaAes256CbcSha384, ecdsaAes256CbcSha };
    CipherSuite[] suiteB128 = { ecdsaAes128Gcm, ecdsaAes128CbcSha256, ecdsaAes128CbcSha };
    CipherSuite[] suiteB192 = { ecdsaAes256Gcm, ecdsaAes256CbcSha384, ecdsaAes256CbcSha };
    SUITE_B_192_AND_128_STRICT.addAll(Arrays.asList(suiteB192And128Strict));
    SUITE_B_128_AND_192_STRICT.addAll(Arrays.asList(suiteB128And192Strict));
    SUITE_B_128_STRICT.addAll(Arrays.asList(suiteB128Strict));
    SUITE_B_192_STRICT.addAll(Arrays.asList(suiteB192Strict));
    SUITE_B_128_AND_192.addAll(Arrays.asList(suiteB128And192));
    SUITE_B_192_AND_128.addAll(Arrays.asList(suiteB192And128));
    SUITE_B_128.addAll(Arrays.asList(suiteB128));
    SUITE_B_192.addAll(Arrays.asList(suiteB192));

    // Loose Suite B lists: the Suite B suites first, then all other registered suites.
    ArrayList others = new ArrayList(ALL_SUITES);

    // Example: SUITE_B_128_LOOSE becomes the three 128 suites, followed by ALL_SUITES without
    // those three, still in priority order.
    SUITE_B_128_LOOSE.addAll(SUITE_B_128);
    others.removeAll(SUITE_B_128);
    SUITE_B_128_LOOSE.addAll(others);

    SUITE_B_192_LOOSE.addAll(SUITE_B_192);
    // A fresh copy of ALL_SUITES is taken, since others no longer holds the 128 suites that belong
    // in the 192 tail.
    ArrayList nonSuiteB = new ArrayList(ALL_SUITES);
    nonSuiteB.removeAll(SUITE_B_192);
    // The 192 loose list is filled before the next removal, so its tail still includes the 128
    // suites.
    SUITE_B_192_LOOSE.addAll(nonSuiteB);
    // Removing the 128 suites as well leaves a tail free of all Suite B suites, which the two
    // combined loose lists share.
    nonSuiteB.removeAll(SUITE_B_128);
    SUITE_B_192_AND_128_LOOSE.addAll(SUITE_B_192_AND_128);
    SUITE_B_192_AND_128_LOOSE.addAll(nonSuiteB);
    SUITE_B_128_AND_192_LOOSE.addAll(SUITE_B_128_AND_192);
    SUITE_B_128_AND_192_LOOSE.addAll(nonSuiteB);
  }

  /**
   * Constant order must match the columns of KEY_SIZE_TABLE, since the ordinals index each row.
   */
  private static enum KeySizeColumn
  {
    STRENGTH, FFC, IFC, ECC;
  }

  /**
   * getRequiredKeySize and matchesKeyAlgorithm resolve names through valueOf, so only these exact
   * upper-case spellings are accepted without an exception.
   */
  private static enum KeyAlgorithm
  {
    DSA, DH, RSA, EC;
  }
}
