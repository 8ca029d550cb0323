package com.ea.eadp.notifications.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" whose key store keeps secret keys in memory, and whose AES key generator reads
 * the alias and size from a KeyGenParameterSpec, makes the key with the JDK and stores it.
 */
public class AndroidKeyStoreStandIn extends Provider
{
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, SecretKey> m_keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn()
    {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter)
            {
                return new Store(m_keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter)
            {
                return new Generator(m_keys);
            }
        });
    }

    /** Installs a new, empty key store (Security is JVM-wide: call it before each use). */
    public static void install()
    {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static class Store extends KeyStoreSpi
    {
        private final Map<String, SecretKey> m_keys;

        Store(Map<String, SecretKey> keys)
        {
            m_keys = keys;
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            // Keys come back as plain JDK AES keys whose getEncoded() returns the key bytes,
            // unlike keys from the Android Keystore, whose getEncoded() returns null.
            return m_keys.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            m_keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            m_keys.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return m_keys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(m_keys.keySet());
        }

        @Override
        public int engineSize()
        {
            return m_keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return m_keys.containsKey(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
        }
    }

    static class Generator extends KeyGeneratorSpi
    {
        private final Map<String, SecretKey> m_keys;
        private KeyGenParameterSpec m_spec;

        Generator(Map<String, SecretKey> keys)
        {
            m_keys = keys;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        {
            m_spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random)
        {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            try
            {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                // Only the spec's size and alias are used here. Purposes, block modes and paddings
                // in the spec are ignored, while the Android Keystore restricts the key to those
                // it was generated with.
                jdk.init(m_spec.getKeySize());
                SecretKey key = jdk.generateKey();
                m_keys.put(m_spec.getKeystoreAlias(), key);
                return key;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
