/*
 * Performs Diffie-Hellman key exchange through a JsafeJCE provider, using a static table of
 * hard-coded group parameters. A local key pair is made in one of two ways. generateKeyPair picks
 * a size from the cipher suite and looks it up in specsByKeyBits. generateKeyPairForParams and
 * generateKeyPairWithSubgroup take an explicit prime and generator and match them against
 * specsByParams to find a known subgroup order. The peer side can instead be built from a received
 * prime, generator and public value. computeSharedSecret decodes the peer's bytes with this
 * instance's prime, generator and subgroup order, then runs key agreement with the stored private
 * key, which only the generate methods set.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;
import com.rsa.jsse.JsseConfig;
import com.rsa.jsse.engine.util.BigIntegerUtil;
import com.rsa.jsse.engine.util.ByteArrayUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Each instance holds one side's group parameters and key material. The two static maps are shared
 * by all instances and filled once by the static initializer; registerParameterSpec can later add
 * or replace size entries.
 */
public class DhKeyExchange {

    /**
     * Algorithm name given to the key pair generator, to KeyAgreement and to KeyFactory, so all
     * three must resolve it in the same provider.
     */
    private static final String ALGORITHM = "DiffieHellman";

    private static final String INVALID_PEER_VALUE_MESSAGE =
            "DH public value provided by the peer is not a valid key";

    /**
     * Lower clamp for the size taken from the cipher suite; a suite asking for less still gets the
     * 1024 entry.
     */
    private static final int MIN_KEY_BITS = 1024;

    /**
     * Upper clamp for the suite's size; for example, a request for 8192 becomes 4096.
     */
    private static final int MAX_KEY_BITS = 4096;

    /**
     * Maps a key size to the parameters used when this side generates keys for a cipher suite.
     * Several sizes can point to one spec object when DHE key sizes are limited.
     */
    private static final Map<Integer, X942DHParameterSpec> specsByKeyBits =
            new HashMap<Integer, X942DHParameterSpec>();

    /**
     * Maps a (prime, generator) pair to its full parameter set, so parameters that arrive without
     * a subgroup order can be matched to a registered group and gain its q. It is public and
     * writable.
     */
    public static final Map<DhParamsKey, X942DHParameterSpec> specsByParams =
            new HashMap<DhParamsKey, X942DHParameterSpec>();
    
    /**
     * Group modulus of the current exchange; set by the peer constructor or by any generate
     * method, and read by decodePublicKey.
     */
    private BigInteger prime;
    private BigInteger generator;
    /**
     * Order q of the subgroup. It stays null when the (prime, generator) pair is not in
     * specsByParams and no q was supplied; public keys are then decoded with a plain DH spec
     * instead of an X9.42 one.
     */
    private BigInteger subgroupOrder;
    /**
     * Encoding of the public value Y: the received value for the peer constructor, otherwise
     * derived from the generated public key.
     */
    private byte[] publicValueBytes;
    /**
     * Cached public key; getPublicKey decodes it from publicValueBytes on first use when no key
     * pair was generated.
     */
    private DHPublicKey publicKey;
    /**
     * Set only by the generate methods; the peer-side constructor leaves it null.
     */
    private DHPrivateKey privateKey;
    private final JsafeJCE provider;
    /**
     * Parameters chosen by size; assigned only in generateKeyPair, not on the explicit-parameter
     * path.
     */
    private DHParameterSpec paramSpec;

    /**
     * Lookup key for specsByParams that compares groups by the values of prime and generator only.
     * The same group built from different BigInteger instances therefore finds the same entry.
     */
    public static final class DhParamsKey {

        private final BigInteger prime;
        private final BigInteger generator;

        public DhParamsKey(BigInteger prime, BigInteger generator) {
            this.prime = prime;
            this.generator = generator;
        }

        @Override
        public int hashCode() {
            // Sum of the two hashes, which agrees with equals because equal keys have equal primes
            // and generators; int overflow in the sum simply wraps.
            return this.prime.hashCode() + this.generator.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            // An exact class check rather than instanceof keeps equals symmetric.
            if (other == null || other.getClass() != DhParamsKey.class) {
                return false;
            }
            DhParamsKey that = (DhParamsKey) other;
            return this.prime.equals(that.prime) && this.generator.equals(that.generator);
        }
    }

    static {
        // Registers each hard-coded (prime, generator, q) triple in specsByParams, and only some
        // of them in specsByKeyBits as well. A triple with no size entry is reachable only by
        // matching a peer's or caller's prime and generator.
        BigInteger prime;
        BigInteger q;
        BigInteger g;
        X942DHParameterSpec spec;
        
        prime = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17", 16); //$NON-NLS-1$
        q = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16); //$NON-NLS-1$
        g = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        // Registered under 512, below MIN_KEY_BITS, so selectKeySize never returns this size; the
        // group stays reachable through specsByParams.
        specsByKeyBits.put(512, spec);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf", 16); //$NON-NLS-1$
        q = new BigInteger("9cdbd84c9f1ac2f38d0f80f42ab952e7338bf511", 16); //$NON-NLS-1$
        g = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);
        
        prime = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16); //$NON-NLS-1$
        q = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16); //$NON-NLS-1$
        g =  new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("b10b8f96a080e01dde92de5eae5d54ec52c99fbcfb06a3c69a6a9dca52d23b616073e28675a23d189838ef1e2ee652c013ecb4aea906112324975c3cd49b83bfaccbdd7d90c4bd7098488e9c219a73724effd6fae5644738faa31a4ff55bccc0a151af5f0dc8b4bd45bf37df365c1a65e68cfda76d4da708df1fb2bc2e4a4371", 16); //$NON-NLS-1$
        q = new BigInteger("f518aa8781a8df278aba4e7d64b7cb9d49462353", 16); //$NON-NLS-1$
        g =  new BigInteger("a4d1cbd5c3fd34126765a442efb99905f8104dd258ac507fd6406cff14266d31266fea1e5c41564b777e690f5504f213160217b4b01b886a5e91547f9e2749f4d7fbd7d3b9a92ee1909d0d2263f80a76a6a24c087a091f531dbf0a0169b6a28ad662a4d18e73afa32d779d5918d08bc8858f4dcef97c2a24855e6eeb22b3b2e5", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        // The 1024 entry must be registered before the 2048, 3072 and 4096 lines below, because
        // they read it back when the key size is limited.
        specsByKeyBits.put(1024, spec);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("87a8e61db4b6663cffbbd19c651959998ceef608660dd0f25d2ceed4435e3b00e00df8f1d61957d4faf7df4561b2aa3016c3d91134096faa3bf4296d830e9a7c209e0c6497517abd5a8a9d306bcf67ed91f9e6725b4758c022e0b1ef4275bf7b6c5bfc11d45f9088b941f54eb1e59bb8bc39a0bf12307f5c4fdb70c581b23f76b63acae1caa6b7902d52526735488a0ef13c6d9a51bfa4ab3ad8347796524d8ef6a167b5a41825d967e144e5140564251ccacb83e6b486f6b3ca3f7971506026c0b857f689962856ded4010abd0be621c3a3960a54e710c375f26375d7014103a4b54330c198af126116d2276e11715f693877fad7ef09cadb094ae91e1a1597", 16); //$NON-NLS-1$
        q = new BigInteger("8cf83642a709a097b447997640129da299b1a47d1eb3750ba308b0fe64f5fbd3", 16); //$NON-NLS-1$
        g =  new BigInteger("3fb32c9b73134d0b2e77506660edbd484ca7b18f21ef205407f4793a1a0ba12510dbc15077be463fff4fed4aac0bb555be3a6c1b0c6b47b1bc3773bf7e8c6f62901228f8c28cbb18a55ae31341000a650196f931c77a57f2ddf463e5e9ec144b777de62aaab8a8628ac376d282d6ed3864e67982428ebc831d14348f6f2f9193b5045af2767164e1dfc967c1fb3f2e55a4bd1bffe83b9c80d052b985d182ea0adb2a3b7313d3fe14c8484b1e052588b9b7d2bbd2df016199ecd06e1557cd0915b3353bbb64e0ec377fd028370df92b52c7891428cdc67eb6184b523d1db246c32f63078490f00ef8d647d148d47954515e2327cfef98c582664b4c0f6cc41659", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba36046511b993ffffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d455655347fffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549d69657fffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549084008d391e0953c3f36bc438cd085edd2d934ce1938c357a711e0d4a341a5b0a85ed12c1f4e5156a26746ddde16d826f477c97477e0a0fdf6553143e2ca3a735e02eccd94b27d04861d1119dd0c328adf3f68fb094b867716bd7dc0deebb10b8240e68034893ead82d54c9da754c46c7eee0c37fdbee48536047a6fa1ae49a0318ccffffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B423861285C97FFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c30942e4bffffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        specsByParams.put(new DhParamsKey(prime, g), spec);
        // When DHE key sizes are limited, a 2048 request gets the 1024 spec instead. This group is
        // still registered by (prime, generator), so a peer using it is still matched.
        specsByKeyBits.put(2048, SecurityProperties.isDheKeySizeLimited() ? specsByKeyBits.get(1024) : spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B66C62E37FFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b363171bffffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        // Same substitution for 3072: the 1024 spec is stored when sizes are limited, while this
        // group stays in specsByParams.
        specsByKeyBits.put(3072, SecurityProperties.isDheKeySizeLimited() ? specsByKeyBits.get(1024) : spec);
        specsByParams.put(new DhParamsKey(prime, g), spec);

        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B669E1EF16E6F52C3164DF4FB7930E9E4E58857B6AC7D5F42D69F6D187763CF1D5503400487F55BA57E31CC7A7135C886EFB4318AED6A1E012D9E6832A907600A918130C46DC778F971AD0038092999A333CB8B7A1A1DB93D7140003C2A4ECEA9F98D0ACC0A8291CDCEC97DCF8EC9B55A7F88A46B4DB5A851F44182E1C68A007E5E655F6AFFFFFFFFFFFFFFFF", 16); //$NON-NLS-1$
        q = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b34f0f78b737a9618b26fa7dbc9874f272c42bdb563eafa16b4fb68c3bb1e78eaa81a00243faadd2bf18e63d389ae44377da18c576b50f0096cf34195483b00548c0986236e3bc7cb8d6801c0494ccd199e5c5bd0d0edc9eb8a0001e15276754fcc68566054148e6e764bee7c764daad3fc45235a6dad428fa20c170e345003f2f32afb57fffffffffffffff", 16); //$NON-NLS-1$
        g = new BigInteger("2", 16); //$NON-NLS-1$
        spec = new X942DHParameterSpec(prime, g, q);
        // Same for 4096; with the limit on, every size in the clamp range resolves to the single
        // 1024 spec object.
        specsByKeyBits.put(4096, SecurityProperties.isDheKeySizeLimited() ? specsByKeyBits.get(1024) : spec);
        specsByParams.put(new DhParamsKey(prime, g), spec);
    }

    /**
     * Constructor for the side that generates its own keys; all group fields stay null until a
     * generate method runs.
     */
    DhKeyExchange(JsafeJCE provider) {
        this.provider = provider;
    }

    /**
     * Builds the peer side from received parameters and public value without generating any keys,
     * so privateKey stays null.
     */
    DhKeyExchange(BigInteger prime, BigInteger generator, byte[] publicValue, JsafeJCE provider) {
        this.prime = prime;
        this.generator = generator;
        publicValueBytes = ByteArrayUtil.copy(publicValue);
        this.provider = provider;
        // Recovers q only when the pair matches a registered group. Otherwise subgroupOrder stays
        // null and later decoding uses a plain DH spec.
        DHParameterSpec paramSpec = specsByParams.get(new DhParamsKey(prime, generator));
        if (paramSpec != null) {
            subgroupOrder = ((X942DHParameterSpec)paramSpec).getQ();
        }
    }

    DHPrivateKey getPrivateKey() {
        return privateKey;
    }

    JsafeJCE getProvider() {
        return provider;
    }
    
    /**
     * Generates this side's key pair from the size table and records its prime, generator, q and
     * encoded public value. For example, a suite needing 512 bits is raised to 1024 and uses the
     * 1024 spec. A suite needing 2048 uses the 2048 spec, or the 1024 spec when sizes are limited.
     */
    void generateKeyPair(SecureRandom secureRandom, byte[] seed, CipherSuite suite)
    throws GeneralSecurityException {
        int keyBits = selectKeySize(suite);
        // The lookup finds a spec only for sizes present in specsByKeyBits. Statically, those
        // within the clamp range are 1024, 2048, 3072 and 4096; registerParameterSpec can add
        // others.
        paramSpec = specsByKeyBits.get(keyBits);
        KeyPair keyPair = KeyPairGenerators.generateKeyPair(keyBits, ALGORITHM, provider, paramSpec,
                secureRandom, seed);
        privateKey = (DHPrivateKey) keyPair.getPrivate();
        publicKey = (DHPublicKey) keyPair.getPublic();
        // Prime and generator are read from the chosen spec, so they match the table entry that
        // specsByParams and decodePublicKey rely on.
        prime = paramSpec.getP();
        generator = paramSpec.getG();
        // The field is typed as a plain DHParameterSpec, so the cast is guarded even though
        // specsByKeyBits only holds X9.42 specs.
        if (paramSpec instanceof X942DHParameterSpec) {
            subgroupOrder = ((X942DHParameterSpec)paramSpec).getQ();
        }
        // Encodes Y for sending to the peer; getPublicValueBytes returns this array.
        publicValueBytes = BigIntegerUtil.toByteArray(publicKey.getY());
    }

    /**
     * Clamps the suite's required DH size into the range 1024 to 4096: for example, 768 becomes
     * 1024, 3072 is unchanged and 8192 becomes 4096.
     */
    private int selectKeySize(CipherSuite suite) {
        int keyBits =
                CipherSuite.getRequiredKeySize(suite, "DH");
        if (keyBits < MIN_KEY_BITS) {
            keyBits = MIN_KEY_BITS;
        }
        if (keyBits > MAX_KEY_BITS) {
            keyBits = MAX_KEY_BITS;
        }
        return keyBits;
    }
    
    /**
     * Uses caller-supplied parameters with no subgroup order; q is still found if the pair is
     * registered.
     */
    void generateKeyPairForParams(BigInteger generator, BigInteger prime,
            SecureRandom secureRandom, byte[] seed) throws GeneralSecurityException {
        generateKeyPairWithSubgroup(generator, prime, null, secureRandom, seed);
    }

    /**
     * A registered (prime, generator) pair wins, and its q replaces any q passed in. Otherwise a
     * non-null q builds an X9.42 spec. Otherwise a plain DH spec is used and subgroupOrder keeps
     * whatever value it had before.
     */
    void generateKeyPairWithSubgroup(BigInteger generator, BigInteger prime,
            BigInteger q, SecureRandom secureRandom, byte[] seed) throws GeneralSecurityException {

        // Stored first so that decodePublicKey uses these parameters afterward.
        this.generator = generator;
        this.prime = prime;

        DhParamsKey pk = new DhParamsKey(prime, generator);
        // This local variable hides the paramSpec field, which this path leaves as it was.
        AlgorithmParameterSpec paramSpec = specsByParams.get(pk);

        if (paramSpec != null)
        {
        	this.subgroupOrder = ((X942DHParameterSpec)paramSpec).getQ();
        }
        else if (q != null)
        {
        	paramSpec = new X942DHParameterSpec(prime, generator, q);
        	this.subgroupOrder = q;
        }
        else    	
        	  paramSpec = new DHParameterSpec(prime, generator);
        	
        // The params key, not a bit count, is given to the generator on this path.
        KeyPair keyPair = KeyPairGenerators.generateKeyPair(pk, ALGORITHM, provider, paramSpec, secureRandom, seed);
        privateKey = (DHPrivateKey) keyPair.getPrivate();
        publicKey = (DHPublicKey) keyPair.getPublic();
        publicValueBytes = BigIntegerUtil.toByteArray(publicKey.getY());
    }
    
    /**
     * Static so that any private and public key can be combined. Validation runs only when the
     * public key's params are X9.42 and JsseConfig enables it, so keys decoded without q skip the
     * check.
     */
    static byte[] computeSecret(DHPrivateKey privateKey, DHPublicKey publicKey, JsafeJCE provider) {
        DHParameterSpec spec = publicKey.getParams();
        if (spec instanceof X942DHParameterSpec && JsseConfig.isPublicKeyValidationEnabled()) {
            try {
                Assurance.isValidPublicKey(publicKey);
            } catch (InvalidKeyException e) {
                throw new SslRuntimeException("Invalid public key");
            }
            catch (NullPointerException npe){
            	// A NullPointerException from the check is reported the same way as a rejected
            	// key, as an unchecked SslRuntimeException.
            	throw new SslRuntimeException("Invalid public key");
            }
        }
        try {
            // Agreement runs in the given provider; doPhase is called once with lastPhase true
            // because two-party DH has a single phase.
            KeyAgreement agreement = KeyAgreement.getInstance(ALGORITHM, provider);
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException ex) {
            // Provider failures are rewrapped as unchecked exceptions, so callers need not handle
            // GeneralSecurityException.
            throw new SslRuntimeException("Error generating secret", ex);
        }
    }

    /**
     * Decodes the peer's bytes in this instance's group, then agrees using the private key set by
     * a generate method.
     */
    public byte[] computeSharedSecret(byte[] publicValue) {
        DHPublicKey publicKey = decodePublicKey(publicValue);
        return computeSecret(privateKey, publicKey, provider);
    }

    BigInteger getPrime() {
        return prime;
    }

    BigInteger getGenerator() {
        return generator;
    }

    BigInteger getSubgroupOrder() {
        return subgroupOrder;
    }
    
    byte[] getPublicValueBytes() {
        return publicValueBytes;
    }

    /**
     * Decodes once, then reuses the cached key; after a generate method the key is already set.
     */
    DHPublicKey getPublicKey() {
        if (publicKey == null) {
            publicKey = decodePublicKey(publicValueBytes);
        }
        return publicKey;
    }

    /**
     * Interprets the bytes in this instance's group, so prime and generator must already be set. A
     * known q makes the key X9.42, which makes it eligible for validation in computeSecret.
     */
    DHPublicKey decodePublicKey(byte publicValue[]) {
        return createPublicKey(prime, generator, subgroupOrder, publicValue, provider);
    }
    
    /**
     * Adds or replaces a size entry for every instance, since the map is static. Replacing 1024
     * after class load does not change the 2048 to 4096 entries that already point to the earlier
     * 1024 spec.
     */
    public static void registerParameterSpec(Integer keyBits, X942DHParameterSpec spec) {
        specsByKeyBits.put(keyBits, spec);
    }

    static DHPublicKey createPublicKey(BigInteger prime, BigInteger generator, BigInteger q,
            byte[] publicValue, JsafeJCE provider) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, provider);

            KeySpec keySpec;
            if (q != null)
            {
            	// new BigInteger(1, ...) reads the bytes as an unsigned big-endian number; for
            	// example, {0xFF, 0x01} becomes 65281 rather than a negative value.
            	keySpec = new X942DHPublicKeySpec(
            			new BigInteger(1, publicValue), prime, generator, q);
            }
            else
            	keySpec = new DHPublicKeySpec(new BigInteger(1, publicValue), prime, generator);
            // The spec type chosen above decides whether the resulting key carries X9.42
            // parameters.
            return (DHPublicKey) keyFactory.generatePublic(keySpec);
        } catch (GeneralSecurityException ex) {
            throw new SslRuntimeException("Error generating DH public key", ex);
        }
    }

    /**
     * Returns the registered spec for the pair, or null when the pair is not in specsByParams.
     */
    public static DHParameterSpec lookupParameterSpec(BigInteger prime,
            BigInteger generator)
    {
        return specsByParams.get(
                new DhParamsKey(prime, generator));
    }
}
