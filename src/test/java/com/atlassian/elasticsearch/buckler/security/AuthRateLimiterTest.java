/*
 * Drives AuthRateLimiter with a clock that reads the field now, which the test moves forward by
 * hand. The config comes from empty settings, so the expected value is that of empty credentials.
 * TLS is also off in that config, which lets the config path be null.
 */
package com.atlassian.elasticsearch.buckler.security;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;

import java.net.InetAddress;

import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AuthRateLimiterTest {
    private long now;

    @Test
    public void refusesAnAddressAfterTooManyFailuresInOneWindow() throws Exception {
        AuthRateLimiter limiter = new AuthRateLimiter(new BucklerConfig(Settings.EMPTY, null), new TimeProvider() {
            @Override
            public long currentTimeMillis() {
                return now;
            }
        });
        InetAddress client = InetAddress.getLoopbackAddress();
        // A failure of an earlier window doesn't count, nor one of the node itself (no address).
        limiter.authenticate(client, "Basic wrong");
        // Moving exactly one window ahead makes the earlier failure's window count as passed, so
        // the next failure starts a new window at 1.
        now += AuthRateLimiter.WINDOW_MILLIS;
        for (int i = 0; i < AuthRateLimiter.MAX_FAILURES; i++) {
            assertFalse(limiter.isBlocked(client));
            assertFalse(limiter.authenticate(client, "Basic wrong"));
            limiter.authenticate(null, "Basic wrong");
        }
        assertTrue(limiter.isBlocked(client));
        assertFalse(limiter.isBlocked(InetAddress.getByName("127.0.0.2")));
        // The window began at WINDOW_MILLIS, so at twice that it has just passed.
        now += AuthRateLimiter.WINDOW_MILLIS;
        assertFalse(limiter.isBlocked(client));
        // Empty user name and password.
        assertTrue(limiter.authenticate(client, "Basic Og=="));
    }
}
