/*
 * Adds the configured Basic Authorization value to outgoing transport requests and checks it on
 * incoming ones, but only when TCP basic authentication is on. Otherwise both the sender and the
 * handler are returned unwrapped. The outgoing header lives in a stored copy of the thread context
 * that is restored after the send, so the caller's context is left as it was. Each incoming
 * request goes to the rate limiter, which first says whether the remote address is blocked and
 * then compares credentials. A refused request is answered with a security exception on the
 * channel and never reaches the real handler.
 */
package com.atlassian.elasticsearch.buckler;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;
import com.atlassian.elasticsearch.buckler.security.AuthRateLimiter;

import java.net.InetAddress;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Sends the credentials with every transport request and refuses those that come without.
 */
public class AuthTransportInterceptor implements TransportInterceptor {
    private final AuthRateLimiter limiter;
    private final BucklerConfig config;
    /**
     * The node's thread context: outgoing requests get their header put here, and incoming
     * requests have theirs read from here.
     */
    private final ThreadContext threadContext;

    public AuthTransportInterceptor(final AuthRateLimiter limiter, final BucklerConfig config, final ThreadContext threadContext) {
        this.limiter = limiter;
        this.config = config;
        this.threadContext = threadContext;
    }

    @Override
    public AsyncSender interceptSender(final AsyncSender sender) {
        if (!config.isAuthBasicTcpEnabled()) {
            return sender;
        }
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(
                    final Transport.Connection connection, final String action,
                    final TransportRequest request, final TransportRequestOptions options,
                    final TransportResponseHandler<T> handler) {
                // A request sent while handling another has the header, which can't be put twice.
                try (ThreadContext.StoredContext ignored = threadContext.newStoredContext(true)) {
                    if (threadContext.getHeader("Authorization") == null) {
                        threadContext.putHeader("Authorization", config.getBasicAuthorization());
                    }
                    // Sending inside the try block keeps the header in place while the sender
                    // captures the context, and closing the stored context afterwards drops it
                    // again.
                    sender.sendRequest(connection, action, request, options, handler);
                }
            }
        };
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(
            final String action, final String executor, final boolean forceExecution,
            final TransportRequestHandler<T> actualHandler) {
        if (!config.isAuthBasicTcpEnabled()) {
            return actualHandler;
        }
        return (request, channel, task) -> {
            // A request from the node itself has no remote address.
            InetAddress address = request.remoteAddress() == null ? null : request.remoteAddress().address().getAddress();
            // The block check comes first and short-circuits, so a blocked address is refused even
            // with the right credentials and adds no further failures. With a null address neither
            // call counts anything.
            if (!limiter.isBlocked(address) && limiter.authenticate(address, threadContext.getHeader("Authorization"))) {
                actualHandler.messageReceived(request, channel, task);
                return;
            }
            // A blocked address and wrong credentials get the same exception here.
            channel.sendResponse(new ElasticsearchSecurityException("authentication failed"));
        };
    }
}
