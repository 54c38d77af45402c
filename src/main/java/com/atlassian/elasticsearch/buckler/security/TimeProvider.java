/*
 * Gives the wall-clock time in milliseconds; AuthRateLimiterTest substitutes a hand-set clock.
 */
package com.atlassian.elasticsearch.buckler.security;

public class TimeProvider {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
