/*
 * A Netty4 HTTP server transport that, when TLS is on for HTTP, hands Netty a channel initializer
 * that adds a server-mode SslHandler to each new channel. With TLS off, the parent's initializer
 * is used unchanged. Only the config's TLS flag and its handler factory are used here.
 */
package com.atlassian.elasticsearch.buckler;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.http.netty4.Netty4HttpServerTransport;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * Netty4 HTTP transport that, with TLS on for HTTP, puts an SslHandler in front of every channel.
 */
public class SecureHttpServerTransport extends Netty4HttpServerTransport {
    private final BucklerConfig config;

    public SecureHttpServerTransport(final Settings settings, final NetworkService networkService, final BigArrays bigArrays,
            final BucklerConfig config, final ThreadPool threadPool, final NamedXContentRegistry xContentRegistry,
            final Dispatcher dispatcher, final ClusterSettings clusterSettings, final SharedGroupFactory sharedGroupFactory) {
        // The config is the one argument the parent doesn't take; every other argument goes to the
        // parent in its own order.
        super(settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher, clusterSettings,
                sharedGroupFactory);
        this.config = config;
    }

    @Override
    public ChannelHandler configureServerChannelHandler() {
        if (!config.getTlsConfig().isEnabledForHttp()) {
            return super.configureServerChannelHandler();
        }
        // handlingSettings comes from the parent and is passed on, so this initializer builds the
        // same pipeline the parent would.
        return new HttpChannelHandler(this, handlingSettings) {
            @Override
            protected void initChannel(final Channel ch) throws Exception {
                // As in SecureTransport: after the parent's handlers, at the head, next to the socket.
                super.initChannel(ch);
                // False puts the engine in server mode, because this side accepts the connections;
                // each channel gets its own handler from createHandler.
                ch.pipeline().addFirst("tls", config.getTlsConfig().createHandler(false));
            }
        };
    }
}
