// Stand-in of Android's keystore provider, which Robolectric lacks.
package tech.obrinia.companion;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Android host part that Robolectric lacks: a java.security.Provider named AndroidKeyStore whose
 * KeyStore and AES KeyGenerator keep keys by alias in memory, as CloudClient uses them.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Keys live only in this static map, shared by every Store and lost when the JVM exits, unlike
     * Android's keystore, which keeps them across restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in of Android's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the provider once for this JVM. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** Takes the alias from the KeyGenParameterSpec it is given and keeps the new key under it. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("需要 KeyGenParameterSpec"); }

        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("需要 KeyGenParameterSpec"); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                // Read by name, since Robolectric may load the Android class more than once.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException wrong) {
                throw new IllegalArgumentException("需要 KeyGenParameterSpec", wrong);
            }
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                // This is always a 256-bit SunJCE AES key whose bytes can be read, whatever size
                // or purposes the spec asked for. Android's keystore follows the spec and keeps
                // the key material out of reach.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                SecretKey key = aes.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
