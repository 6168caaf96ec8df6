/*
 * Stand-in for the device keystore: a plain software JCA provider named "AndroidKeyStore" that
 * Robolectric lacks. It holds AES keys generated in memory under their aliases; its AES key
 * generator takes Android's KeyGenParameterSpec (read by reflection, since that class lives in
 * Robolectric's sandbox). The host's setup installs it (keystore.security, passed to the JVM by
 * surefire); the app never does.
 */
package standin.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public final class SoftwareAndroidKeyStore extends Provider {
   static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

   public SoftwareAndroidKeyStore() {
      super("AndroidKeyStore", "1.0", "Software stand-in for the Android keystore");
      put("KeyStore.AndroidKeyStore", Store.class.getName());
      put("KeyGenerator.AES", AesGenerator.class.getName());
   }

   public static final class Store extends KeyStoreSpi {
      @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
      @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
      @Override public Certificate engineGetCertificate(String alias) { return null; }
      /**
       * Each call reports the current time, not the time the key was made, unlike the Android
       * keystore.
       */
      @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
      @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
      @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
      @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
      @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
      @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
      @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
      @Override public int engineSize() { return KEYS.size(); }
      @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
      @Override public boolean engineIsCertificateEntry(String alias) { return false; }
      @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
      @Override public void engineStore(OutputStream stream, char[] password) { }
      @Override public void engineLoad(InputStream stream, char[] password) { }
   }

   public static final class AesGenerator extends KeyGeneratorSpi {
      private String alias;
      private int keySize = 256;
      private SecureRandom random = new SecureRandom();

      @Override
      protected void engineInit(SecureRandom random) {
         throw new IllegalStateException("A KeyGenParameterSpec with an alias is required");
      }

      @Override
      protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
         try {
            // Only the alias and the key size are read. Purposes, block modes and paddings in the
            // spec are ignored, unlike the Android keystore, which refuses any use the spec did
            // not authorize.
            alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            if (size > 0) keySize = size;
         } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a KeyGenParameterSpec: " + params, e);
         }
         if (random != null) this.random = random;
      }

      @Override
      protected void engineInit(int keysize, SecureRandom random) {
         throw new IllegalStateException("A KeyGenParameterSpec with an alias is required");
      }

      @Override
      protected SecretKey engineGenerateKey() {
         try {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
            generator.init(keySize, random);
            // This is an ordinary SunJCE key whose getEncoded gives its bytes, while Android
            // keystore keys give null there.
            SecretKey key = generator.generateKey();
            KEYS.put(alias, key);
            return key;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
   }
}
