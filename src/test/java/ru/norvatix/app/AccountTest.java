/*
 * Robolectric tests of AccountApi against a stub account server started through Host. They cover
 * the account lifecycle, handing out a VPN config only with paid access, and how a change of base
 * address treats the session.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;
    private AccountApi api;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        api = new AccountApi(app);
    }

    static String email() {
        // nanoTime makes each email unique, so tests do not collide over accounts already made on
        // the stub server.
        return "user" + System.nanoTime() + "@mail.example";
    }

    @Test
    public void accountIsCreatedRefreshedAndSignedOut() throws Exception {
        String email = email();
        JSONObject session = api.authenticate(true, email, "secret-password");
        assertEquals(email, session.getJSONObject("user").getString("email"));
        assertNotNull(api.session());
        assertEquals(email, api.refresh().getJSONObject("user").getString("email"));
        api.logout();
        assertNull(api.session());
        // Signing in to the existing account works after logout, and it still has no active
        // subscription.
        JSONObject again = api.authenticate(false, email, "secret-password");
        assertFalse(again.getJSONObject("subscription").getBoolean("active"));
    }

    @Test
    public void vpnConfigNeedsPaidAccessThenIsKept() throws Exception {
        String email = email();
        api.authenticate(true, email, "secret-password");
        try {
            api.prepareVpn();
            fail();
        } catch (AccountApi.ApiException e) {
            assertEquals("Нужна активная подписка.", e.getMessage());
        }
        assertFalse(ManagedConfigStore.available(app));
        // Once the stub activates the account, prepareVpn stores a config whose endpoint is the
        // host for "nl".
        AccountServer.activate(email, "one", 1);
        api.prepareVpn();
        assertTrue(ManagedConfigStore.available(app));
        assertEquals(ConfigStore.host("nl"), EnotConfig.parse(ManagedConfigStore.load(app)).endpointHost);
    }

    @Test
    public void baseChangeWithinServiceKeepsSession() throws Exception {
        api.authenticate(true, email(), "secret-password");
        // Mixed-case host, the default port and the trailing slash are normalized away, and the
        // session stays.
        api.setBase("https://ACCOUNTS.service.example:443/");
        assertEquals("https://accounts.service.example", api.base());
        assertNotNull(api.session());
        try {
            // A base with a path is refused with this message.
            api.setBase("https://accounts.service.example/path");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Нужен адрес вида"));
        }
        // A different host drops the session.
        api.setBase("https://other.service.example");
        assertNull(api.session());
    }
}
