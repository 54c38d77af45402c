/*
 * Reads the HTTP and TCP TLS flags and, when either is on, loads a PKCS12 keystore resolved
 * against the config directory and builds one SSLContext from it. createHandler then makes a Netty
 * SslHandler from that context for each connection, in client or server mode. With both flags off,
 * sslContext stays null, so createHandler works only when a flag is on.
 */
package com.atlassian.elasticsearch.buckler.config;

import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.elasticsearch.common.settings.Settings;

/**
 * Key and trust both come from one keystore, so nodes that share it trust each other.
 */
public class TlsConfig {
    private final boolean enabledForHttp;
    private final boolean enabledForTcp;
    private SSLContext sslContext;

    public TlsConfig(final Settings settings, final Path configPath) throws IOException {
        enabledForHttp = settings.getAsBoolean("tls.http.enabled", false);
        enabledForTcp = settings.getAsBoolean("tls.tcp.enabled", false);
        // Read only when needed, so a node without TLS needs no keystore.
        if (!enabledForHttp && !enabledForTcp) {
            return;
        }
        // A relative keystore path is taken against configPath.
        Path keystore = configPath.resolve(settings.get("tls.keystore.path", ""));
        char[] password = settings.get("tls.keystore.password", "").toCharArray();
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
            // The keystore password also unlocks the private keys, so the two must be the same.
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // Passing null as the random source lets the JDK use its default.
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            // Keystore and algorithm errors are rethrown as IOException, the only checked
            // exception the constructor declares, and a missing file already fails with one.
            throw new IOException("cannot use keystore " + keystore, e);
        }
    }

    public boolean isEnabledForHttp() {
        return enabledForHttp;
    }

    public boolean isEnabledForTcp() {
        return enabledForTcp;
    }

    public SslHandler createHandler(final boolean clientMode) {
        // A new engine each time: one holds the state of one connection.
        SSLEngine engine = sslContext.createSSLEngine();
        engine.setUseClientMode(clientMode);
        return new SslHandler(engine);
    }
}
