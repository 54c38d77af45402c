/*
 * Adds optional TLS to the Elasticsearch Netty transport between nodes. For each inbound or
 * outbound channel, the parent transport asks for an initializer, and this subclass decides from
 * the shared BucklerConfig whether TLS is enabled for TCP. When it is, the returned initializer
 * first builds the parent's normal pipeline and then puts an SslHandler at its head. When it is
 * not, the parent's plain initializer is used unchanged.
 */
package com.atlassian.elasticsearch.buckler;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;
import com.atlassian.elasticsearch.buckler.config.TlsConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslHandler;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.netty4.Netty4Transport;

public class SecureTransport extends Netty4Transport {
    /**
     * Held for the transport's lifetime, and the TLS flag is read from it again each time a
     * channel initializer is requested.
     */
    private final BucklerConfig config;

    /**
     * Fixed version this transport reports to the parent transport (the 7.16.3 entry).
     */
    public static final Version version = Version.V_7_16_3;

    @Inject
    public SecureTransport(Settings settings,
                           ThreadPool threadPool,
                           NetworkService networkService,
                           PageCacheRecycler pageCacheRecycler,
                           BucklerConfig config,
                           NamedWriteableRegistry namedWriteableRegistry,
                           CircuitBreakerService circuitBreakerService,
                           SharedGroupFactory sharedGroupFactory) {
        // The fixed version constant is passed in place of a value taken from settings.
        super(settings, version, threadPool, networkService, pageCacheRecycler, namedWriteableRegistry,
                circuitBreakerService, sharedGroupFactory);
        this.config = config;
    }

    @Override
    protected ChannelHandler getServerChannelInitializer(String name) {
        // Chosen per listening profile: a server initializer wraps accepted channels in TLS only
        // when TCP TLS is enabled at this call.
        return config.getTlsConfig().isEnabledForTcp()
               ? new TlsServerChannelPipelineFactory(name, config)
               : super.getServerChannelInitializer(name);
    }

    @Override
    protected ChannelHandler getClientChannelInitializer(DiscoveryNode node) {
        // Outbound counterpart; the target node is not used on the TLS branch.
        return config.getTlsConfig().isEnabledForTcp()
               ? new TlsClientChannelPipelineFactory(config)
               : super.getClientChannelInitializer(node);
    }

    private class TlsClientChannelPipelineFactory extends ClientChannelInitializer {
        private final BucklerConfig config;

        public TlsClientChannelPipelineFactory(BucklerConfig config) {
            this.config = config;
        }

        @Override
        protected void initChannel(Channel ch) throws Exception {
            // The parent handlers must be installed first so that addFirst can place TLS ahead of
            // all of them.
            super.initChannel(ch);

            ChannelPipeline pipeline = ch.pipeline();

            TlsConfig tlsConfig = config.getTlsConfig();
            if (tlsConfig.isEnabledForTcp()) {
                // true is passed on this outbound side and false on the server side.
                SslHandler sslHandler = tlsConfig.createHandler(true);
                // At the head of the pipeline, TLS sits nearest the socket, so later handlers only
                // ever see decrypted bytes.
                pipeline.addFirst("tls", sslHandler);
            }
        }
    }

    private class TlsServerChannelPipelineFactory extends Netty4Transport.ServerChannelInitializer {
        private final BucklerConfig config;

        public TlsServerChannelPipelineFactory(String name, BucklerConfig config) {
            super(name);
            this.config = config;
        }

        @Override
        protected void initChannel(Channel ch) throws Exception {
            super.initChannel(ch);

            ChannelPipeline pipeline = ch.pipeline();

            TlsConfig tlsConfig = config.getTlsConfig();
            // Checked again at channel setup; if the flag is false here, the channel keeps the
            // plain parent pipeline.
            if (tlsConfig.isEnabledForTcp()) {
                SslHandler sslHandler = tlsConfig.createHandler(false);
                pipeline.addFirst("tls", sslHandler);
            }
        }
    }
}
