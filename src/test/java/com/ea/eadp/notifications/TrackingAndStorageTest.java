/*
 * Checks ENS tracking and its encrypted storage. Events are posted to the configured server; an
 * event that cannot be sent is kept in shared preferences and sent again on the next resume. The
 * configuration must decrypt in a fresh process. Losing either the master key in the key store or
 * the stored "tink_kek" must lead to a new keyset and to the encrypted configuration being
 * cleared.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ea.eadp.notifications.stubs.EnsServerStandIn;

import java.security.KeyStore;

import org.junit.Test;

public class TrackingAndStorageTest extends NotificationsTestBase
{
    /**
     * Preference holding unsent events as a JSON array of tracking bodies.
     */
    private static final String KEPT_EVENTS = "notification_preferences_trackingEventList";

    @Test
    public void configurationIsReadBackDecryptedInAFreshProcess() throws Exception
    {
        initialize();
        freshProcess();
        assertEquals(m_ens.url(), m_service.getConfiguration(m_app).getUrl());
    }

    @Test
    public void eventIsPostedToTheConfiguredServer() throws Exception
    {
        initialize();
        // The bundle's "extra.ensEvent" must be sent as a top-level ensEvent field.
        ENSTracking.sendEvent(m_app, new ENSTrackingEvent(bundle("pushId", "p1", "extra.ensEvent", "e1"), "NOTIFICATION_OPENED"));
        assertEquals("{\"type\":\"NOTIFICATION_OPENED\",\"pushId\":\"p1\",\"ensEvent\":\"e1\"}", m_ens.next(5));
    }

    @Test
    public void eventThatCantBeSentIsKeptAndSentOnTheNextResume() throws Exception
    {
        // Before initialize there is no configured server, so the event can only be kept.
        ENSTracking.sendEvent(m_app, new ENSTrackingEvent(bundle("pushId", "no-config"), "NOTIFICATION_OPENED"));
        assertNotNull(preferences().getString(KEPT_EVENTS, null));
        // The kept event posted on initialize is rejected with 500, so it stays kept for the
        // resume below.
        m_ens.setStatus(500);
        initialize();
        m_ens.next(5);
        awaitKeptEvents();
        m_ens.setStatus(200);
        resumeHost();
        assertEquals("{\"type\":\"NOTIFICATION_OPENED\",\"pushId\":\"no-config\"}", m_ens.next(5));
    }

    @Test
    public void eventIsKeptWhenTheServerIsDown() throws Exception
    {
        // A closed server gives a URL nothing listens on, so the send fails and the event is kept.
        EnsServerStandIn down = new EnsServerStandIn();
        down.close();
        m_service.initialize(PTR, new ENSConfiguration(down.url()));
        ENSTracking.sendEvent(m_app, new ENSTrackingEvent(bundle("pushId", "p1"), "NOTIFICATION_RECEIVED"));
        assertEquals("[{\"type\":\"NOTIFICATION_RECEIVED\",\"pushId\":\"p1\"}]", awaitKeptEvents());
    }

    @Test
    public void lostKeyOrKeysetMakesANewKeysetAndClearsEncryptedData() throws Exception
    {
        initialize();
        String keyset = PersistenceManager.loadEncryptedKeyset(m_app);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removing the master key makes the stored keyset unreadable in the next process.
        keyStore.deleteEntry("shared_prefs_key");
        freshProcess();
        assertNull(m_service.getConfiguration(m_app));
        // Encryption must still round-trip, using a keyset that differs from the lost one.
        assertEquals("x", EncryptionManager.decrypt(m_app, EncryptionManager.encrypt(m_app, "x")));
        assertNotEquals(keyset, PersistenceManager.loadEncryptedKeyset(m_app));
        assertNull(preferences().getString("notification_preferences_configuration", null));

        initialize();
        keyset = PersistenceManager.loadEncryptedKeyset(m_app);
        // Losing the stored key material has the same effect as losing the master key.
        preferences().edit().remove("tink_kek").commit();
        freshProcess();
        EncryptionManager.encrypt(m_app, "x");
        assertNotEquals(keyset, PersistenceManager.loadEncryptedKeyset(m_app));
        assertNull(preferences().getString("notification_preferences_configuration", null));
    }

    /** Waits for the tracking thread to keep its event, and returns what is kept. */
    private String awaitKeptEvents() throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about 5 seconds, before giving up with null.
        for (int i = 0; i < 100 && preferences().getString(KEPT_EVENTS, null) == null; i++)
        {
            Thread.sleep(50);
        }
        return preferences().getString(KEPT_EVENTS, null);
    }
}
