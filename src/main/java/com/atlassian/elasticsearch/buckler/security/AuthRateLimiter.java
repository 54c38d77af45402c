/*
 * Compares an Authorization value with the configured one and counts failures per IP address in
 * fixed windows of WINDOW_MILLIS. Each window starts at the first failure after the previous
 * window ended. Once an address has MAX_FAILURES in its window, isBlocked reports it until that
 * window ends. A null address is never counted or blocked. Time comes from TimeProvider, which the
 * test replaces.
 */
package com.atlassian.elasticsearch.buckler.security;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts failed attempts per IP address, so that HTTP and the transport count together.
 */
public class AuthRateLimiter {
    public static final int MAX_FAILURES = 5;
    public static final long WINDOW_MILLIS = 60_000;

    private final BucklerConfig config;
    private final TimeProvider timeProvider;
    // Per address: the start of its window and its failures in it.
    private final Map<InetAddress, long[]> failures = new ConcurrentHashMap<>();

    public AuthRateLimiter(final BucklerConfig config, final TimeProvider timeProvider) {
        this.config = config;
        this.timeProvider = timeProvider;
    }

    public boolean isBlocked(final InetAddress address) {
        long[] window = address == null ? null : failures.get(address);
        // Example: failures at 0 through 4000 leave {0, 5}, and the address stays blocked until
        // the clock reaches 60000.
        return window != null && window[1] >= MAX_FAILURES && !hasPassed(window);
    }

    public boolean authenticate(final InetAddress address, final String authorization) {
        if (config.getBasicAuthorization().equals(authorization)) {
            return true;
        }
        if (address != null) {
            // compute runs atomically per address, and a fresh array replaces the old one rather
            // than being changed in place.
            failures.compute(address, (key, window) -> window == null || hasPassed(window)
                    ? new long[] {timeProvider.currentTimeMillis(), 1}
                    : new long[] {window[0], window[1] + 1});
        }
        return false;
    }

    private boolean hasPassed(final long[] window) {
        return timeProvider.currentTimeMillis() - window[0] >= WINDOW_MILLIS;
    }
}
