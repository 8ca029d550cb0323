package com.ea.eadp.notifications;

import android.content.Context;

import com.ea.eadp.foundation.Log;

import com.google.crypto.tink.subtle.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.TinkProtoKeysetFormat;

import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;
import com.google.crypto.tink.integration.android.AndroidKeystore;

/**
 * Process-wide holder of a single AEAD primitive, built once from a keyset that is stored
 * encrypted under a key-encryption key kept in the Android Keystore.
 */
public class EncryptionManager
{
    private static final String TAG = "EncryptionManager";

    // Remove an existing KEK (with the same alias) if you ever need to rotate the keys.
    // Be careful rotating keys, as all old keysets will be un-decryptable.
    private static final String KEYSTORE_KEK_ALIAS = "shared_prefs_key";

    // null until initialized
    private static Aead s_aead = null;

    // force initialization to only happen once.
    private static boolean s_isInitialized = false;

    /**
     * Returns null if initialization fails or decryption throws a GeneralSecurityException;
     * callers must treat null as "unreadable".
     */
    public static String decrypt(Context context, String aCiphertext)
    {
        try
        {
            if (!ensureInitialized(context))
            {
                return null;
            }

            // The input must be in the same text encoding that encrypt() produces, since the bytes
            // are decoded here before decryption.
            byte[] ctBytes = Base64.decode(aCiphertext);

            // no "Associated Data" is used
            byte[] resultBytes = s_aead.decrypt(ctBytes, new byte[0]);

            // Uses the platform default charset, matching getBytes() in encrypt(); both sides must
            // keep the same charset or round trips break.
            return new String(resultBytes);
        }
        catch(GeneralSecurityException ex)
        {
            Log.error(TAG, "Failed to decrypt data: %s", ex.toString());
            return null;
        }
    }

    /**
     * Returns null on initialization or encryption failure. A null plaintext throws, because
     * getBytes() is called on it.
     */
    public static String encrypt(Context context, String aPlaintext)
    {
        try
        {
            if (!ensureInitialized(context))
            {
                return null;
            }

            byte[] ptBytes = aPlaintext.getBytes();

            // no "Associated Data" is used
            byte[] resultBytes = s_aead.encrypt(ptBytes, new byte[0]);

            // Ciphertext bytes are turned into a string so they can be stored as text; decrypt()
            // reverses this with Base64.decode.
            return Base64.encode(resultBytes);
        }
        catch(GeneralSecurityException ex)
        {
            Log.error(TAG, "Failed to encrypt data: %s", ex.toString());
            return null;
        }
    }

    /**
     * Holds the class lock for the whole initialization, so concurrent first calls cannot create
     * two keysets and wipe each other's data. On failure the flag stays false and the next call
     * tries again.
     */
    private static boolean ensureInitialized(Context context)
    {
        synchronized(EncryptionManager.class)
        {
            // The aead is initialized only once, and then used read-only.
            if (!s_isInitialized)
            {
                try
                {
                    Log.debug(TAG, "Initializing Tink AEAD primitive.");

                    // Registration must run before the keyset handle is turned into a primitive
                    // below.
                    AeadConfig.register();

                    KeysetHandle handle = getOrCreateEncryptedKeysetWithRetry(context);
                    s_aead = handle.getPrimitive(RegistryConfiguration.get(), Aead.class);
                    s_isInitialized = true;
                }
                catch(GeneralSecurityException ex)
                {
                    Log.error(TAG, "Failed to initialize Tink AEAD primitive: %s", ex.toString());

                    return false;
                }
            }
        }

        return true;
    }

    /*
     *   If this is the first time the app is being ever run (or if the keyset
     * and/or KEK were deleted) then create a new keyset and KEK, and store the
     * encrypted keyset. If any of the keys already exist, then they are retured
     * instead.
     */
    private static KeysetHandle getOrCreateEncryptedKeyset(Context context) throws GeneralSecurityException
    {
        // Null means "no usable keyset"; every branch that ends with null falls through to
        // generating a new keyset.
        KeysetHandle keysetHandle = null;

        String keysetStr = PersistenceManager.loadEncryptedKeyset(context);
        boolean keysetFound = ((keysetStr != null) && !keysetStr.isEmpty());
        // Checked independently of the stored keyset, because the Keystore key and the stored
        // keyset can each be lost without the other.
        boolean keyFound = AndroidKeystore.hasKey(KEYSTORE_KEK_ALIAS);

        if (keyFound && keysetFound)
        {
            Log.verbose(TAG, "The KEK and encrypted keyset exist, decrypting keyset.");

            // decrypt the encrypted keyset with the KEK and return a keyset handle
            try
            {
                // No "Associated Data" is used.
                // Don't change this unless you known what you are doing.
                keysetHandle = TinkProtoKeysetFormat.parseEncryptedKeyset(Base64.decode(keysetStr), AndroidKeystore.getAead(KEYSTORE_KEK_ALIAS), new byte[0]);
            }
            catch(BadPaddingException ex)
            {
                // The keyset cannot be decrypted; a new keyset is created below
                Log.warn(TAG, "Encrypted keyset was corrupted or potentially encrypted with a different KEK. Recovering by creating a new keyset and deleting all encrypted data.");
                keysetHandle = null;
            }
        }
        else if (!keyFound && keysetFound)
        {
            Log.warn(TAG, "The encrypted keyset exists, but the KEK is missing, most likely because the device was restored from a backup. Recovering by creating a new KEK + keyset and deleting all encrypted data.");
            keysetHandle = null;
        }
        else if (keyFound && !keysetFound)
        {
            Log.warn(TAG, "The KEK exists, but the encrypted keyset is missing. Recovering by creating a new keyset and deleting all encrypted data.");
            keysetHandle = null;
        }
        else
        {
            Log.verbose(TAG, "First run detected, creating a new KEK and encrypted keyset.");
            keysetHandle = null;
        }

        // Generate a new KEK in Android Keystore if the KEK was not found
        if (!keyFound)
        {
            Log.debug(TAG, "Generating new KEK in Android Keystore.");
            // Must run before the keyset is encrypted below, because that step reads the key under
            // this alias.
            AndroidKeystore.generateNewAes256GcmKey(KEYSTORE_KEK_ALIAS);
        }

        // Generate a new keyset if the keyset was not found
        if (keysetHandle == null)
        {
            Log.debug(TAG, "Generating new keyset.");
            // A fresh keyset cannot decrypt anything saved earlier, so the clear below must happen
            // in the same step.
            keysetHandle = KeysetHandle.generateNew(PredefinedAeadParameters.AES256_GCM);

            // encrypt the keyset with the KEK, without the "Associated Data" parameter
            byte[] ctBytes = TinkProtoKeysetFormat.serializeEncryptedKeyset(keysetHandle, AndroidKeystore.getAead(KEYSTORE_KEK_ALIAS), new byte[0]);

            // Because previous data is now undecryptable we need to remove all previously saved data, otherwise
            // we'll lose track of data we'll never be able to load again.
            PersistenceManager.clearAllEncryptedData(context);

            // save the encrypted keyset
            PersistenceManager.saveEncryptedKeyset(context, Base64.encode(ctBytes));
        }

        return keysetHandle;
    }

    /**
     * Makes up to MAX_ATTEMPTS + 1 calls in total (attempts 0 to 3), then rethrows the last
     * exception.
     */
    private static KeysetHandle getOrCreateEncryptedKeysetWithRetry(Context context) throws GeneralSecurityException
    {
        // Retries with a randomized exponential backoff before giving up.

        final int MAX_ATTEMPTS = 3;
        final int MILLIS_WAIT = 100;

        int currentAttempt = 0;
        int timeToWaitMillis = MILLIS_WAIT;

        while (true)
        {
            try
            {
                Log.verbose(TAG, "Attempting to create or retrieve encrypted keyset. Attempt %d.", currentAttempt + 1);

                return getOrCreateEncryptedKeyset(context);
            }
            catch (GeneralSecurityException ex)
            {
                // Checked before the sleep, so no wait happens after the final failure.
                if (currentAttempt >= MAX_ATTEMPTS)
                {
                    // failed to recover from exception: rethrow due to "Checked Exceptions" in Java
                    throw ex;
                }
            }

            // Base waits double each time: 100, 200, then 400 ms, each scaled down by a random
            // jitter.
            sleepRandomAmount(timeToWaitMillis);

            // implement exponential backoff
            timeToWaitMillis *= 2;
            currentAttempt++;
        }
    }

    /**
     * Sleeps a random 0 to aTimeInMillis - 1 ms. An interrupt only cuts the wait short; the retry
     * still follows.
     */
    private static void sleepRandomAmount(int aTimeInMillis)
    {
        // Only a jitter, no strong random needed.
        int amount = (int)(Math.random() * aTimeInMillis);

        Log.debug(TAG, "Sleeping for %d ms before retrying.", amount);

        try {
            Thread.sleep(amount);
        }
        catch (InterruptedException ex) {}
    }
}
