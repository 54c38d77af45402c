/*
 * Reads the plugin's settings once, at construction. It takes the HTTP and TCP basic-auth flags,
 * both off by default, and the single Basic Authorization value that both layers send and expect.
 * It also builds the TLS settings, whose keystore loading can make the constructor throw
 * IOException.
 */
package com.atlassian.elasticsearch.buckler.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.elasticsearch.common.settings.Settings;

public class BucklerConfig {
    private final boolean authBasicHttpEnabled;
    private final boolean authBasicTcpEnabled;
    private final String basicAuthorization;
    private final TlsConfig tlsConfig;

    public BucklerConfig(final Settings settings, final Path configPath) throws IOException {
        authBasicHttpEnabled = settings.getAsBoolean("auth.basic.http.enabled", false);
        authBasicTcpEnabled = settings.getAsBoolean("auth.basic.tcp.enabled", false);
        // Both layers carry the credentials as the same Basic Authorization value.
        String credentials = settings.get("auth.basic.username", "") + ":" + settings.get("auth.basic.password", "");
        // For username admin and password secret this is "Basic YWRtaW46c2VjcmV0"; with neither
        // set, the credentials are ":" and the value is "Basic Og==".
        basicAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        tlsConfig = new TlsConfig(settings, configPath);
    }

    public boolean isAuthBasicHttpEnabled() {
        return authBasicHttpEnabled;
    }

    public boolean isAuthBasicTcpEnabled() {
        return authBasicTcpEnabled;
    }

    public String getBasicAuthorization() {
        return basicAuthorization;
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }
}
