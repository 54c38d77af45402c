/*
 * Wires the Buckler settings, authentication and transport pieces into an Elasticsearch node. The
 * constructor builds one config, one rate limiter and one shared group factory. The extension
 * hooks then hand these same instances to the REST handler wrapper, the transport interceptor and
 * the two transport suppliers. As a result, the REST and node-to-node paths share one limiter, and
 * both transports draw on the same group factory. The node calls getSettings so the plugin's keys
 * are accepted, and it calls the other hooks while assembling its modules.
 */
package com.atlassian.elasticsearch.buckler;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;
import com.atlassian.elasticsearch.buckler.security.AuthRateLimiter;
import com.atlassian.elasticsearch.buckler.security.TimeProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * The plugin class for the Elasticsearch Buckler plugin.
 */
public class BucklerPlugin extends Plugin implements NetworkPlugin, ActionPlugin {
    /**
     * Both auth enable flags default to false, so basic authentication stays off on HTTP and on
     * the transport layer unless a node sets them.
     */
    private static final Setting<Boolean> AUTH_BASIC_HTTP_ENABLED_SETTING =
            Setting.boolSetting("auth.basic.http.enabled", false, Setting.Property.NodeScope);
    private static final Setting<Boolean> AUTH_BASIC_TCP_ENABLED_SETTING =
            Setting.boolSetting("auth.basic.tcp.enabled", false, Setting.Property.NodeScope);
    private static final Setting<String> AUTH_BASIC_USERNAME_SETTING =
            Setting.simpleString("auth.basic.username", Setting.Property.NodeScope);
    /**
     * Filtered makes Elasticsearch hide this value wherever node settings are exposed, such as the
     * nodes info API; the keystore password below is marked the same way.
     */
    private static final Setting<String> AUTH_BASIC_PASSWORD_SETTING =
            Setting.simpleString("auth.basic.password", Setting.Property.NodeScope, Setting.Property.Filtered);
    private static final Setting<Boolean> TLS_HTTP_ENABLED_SETTING =
            Setting.boolSetting("tls.http.enabled", false, Setting.Property.NodeScope);
    private static final Setting<Boolean> TLS_TCP_ENABLED_SETTING =
            Setting.boolSetting("tls.tcp.enabled", false, Setting.Property.NodeScope);
    private static final Setting<String> TLS_KEYSTORE_PATH_SETTING =
            Setting.simpleString("tls.keystore.path", Setting.Property.NodeScope);
    private static final Setting<String> TLS_KEYSTORE_PASSWORD_SETTING =
            Setting.simpleString("tls.keystore.password", Setting.Property.NodeScope, Setting.Property.Filtered);
    /**
     * One limiter instance is shared by the REST wrapper and the transport interceptor, so both
     * paths see the same limiter state.
     */
    private final AuthRateLimiter limiter;
    private final BucklerConfig bucklerConfig;
    /**
     * Created once from node settings and passed to both transport suppliers, so the HTTP and TCP
     * transports share one group factory instead of each building its own.
     */
    private final SharedGroupFactory sharedGroupFactory;

    @Inject
    public BucklerPlugin(final Settings settings, final Path configPath) throws IOException {
        // Must run first, because the limiter built on the next line takes this config. An
        // IOException while building it propagates out of the constructor and stops the plugin
        // from loading.
        this.bucklerConfig = new BucklerConfig(settings, configPath);
        limiter = new AuthRateLimiter(bucklerConfig, new TimeProvider());
        sharedGroupFactory = new SharedGroupFactory(settings);
    }

    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(
            final Settings settings,
            final ThreadPool threadPool,
            final BigArrays bigArrays,
            final PageCacheRecycler pageCacheRecycler,
            final CircuitBreakerService circuitBreakerService,
            final NamedXContentRegistry xContentRegistry,
            final NetworkService networkService,
            final HttpServerTransport.Dispatcher dispatcher,
            final ClusterSettings clusterSettings) {
        // The supplier is lazy: the transport is only constructed if the node selects the HTTP
        // transport registered under the name buckler.
        return Collections.singletonMap("buckler", () -> new SecureHttpServerTransport(settings, networkService, bigArrays,
                bucklerConfig, threadPool, xContentRegistry, dispatcher, clusterSettings, sharedGroupFactory));
    }

    @Override
    public UnaryOperator<RestHandler> getRestHandlerWrapper(final ThreadContext threadContext) {
        // Every REST handler the node registers is replaced by a wrapper holding the original
        // handler, the shared config and the shared limiter.
        return restHandler -> new RestAuthenticationHandler(restHandler, bucklerConfig, limiter);
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Elasticsearch rejects unregistered setting keys at startup, so each of the eight
        // settings declared above must be listed here; their order does not matter.
        ArrayList<Setting<?>> settings = new ArrayList<>();
        settings.add(AUTH_BASIC_HTTP_ENABLED_SETTING);
        settings.add(AUTH_BASIC_PASSWORD_SETTING);
        settings.add(AUTH_BASIC_TCP_ENABLED_SETTING);
        settings.add(AUTH_BASIC_USERNAME_SETTING);
        settings.add(TLS_HTTP_ENABLED_SETTING);
        settings.add(TLS_KEYSTORE_PASSWORD_SETTING);
        settings.add(TLS_KEYSTORE_PATH_SETTING);
        settings.add(TLS_TCP_ENABLED_SETTING);
        return settings;
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(
            final NamedWriteableRegistry namedWriteableRegistry,
            final ThreadContext threadContext) {
        // A single interceptor is returned; it receives the node's thread context along with the
        // same limiter and config used for REST.
        return Collections.singletonList(new AuthTransportInterceptor(limiter, bucklerConfig, threadContext));
    }

    @Override
    public Map<String, Supplier<Transport>> getTransports(
            final Settings settings,
            final ThreadPool threadPool,
            final PageCacheRecycler pageCacheRecycler,
            final CircuitBreakerService circuitBreakerService,
            final NamedWriteableRegistry namedWriteableRegistry,
            final NetworkService networkService) {
        // Registered under the same name as the HTTP transport but in the separate transport map;
        // it is also built lazily and reuses the shared config and group factory.
        return Collections.singletonMap("buckler", () -> new SecureTransport(settings, threadPool, networkService, pageCacheRecycler,
                bucklerConfig, namedWriteableRegistry, circuitBreakerService, sharedGroupFactory));
    }
}
