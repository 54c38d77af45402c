/*
 * Wraps a REST handler so that, when HTTP basic authentication is on, each request passes the rate
 * limiter before it reaches the wrapped handler. A blocked remote address gets 429, a matching
 * Authorization header is passed through, and anything else gets 401 with a Basic challenge. With
 * the setting off, every request goes straight through. The capability questions at the end are
 * answered by the wrapped handler.
 */
package com.atlassian.elasticsearch.buckler;

import com.atlassian.elasticsearch.buckler.config.BucklerConfig;
import com.atlassian.elasticsearch.buckler.security.AuthRateLimiter;

import java.net.InetAddress;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * With basic authentication on for HTTP, only requests with the credentials reach the handler.
 */
public class RestAuthenticationHandler implements RestHandler {
    private final RestHandler handler;
    private final BucklerConfig config;
    private final AuthRateLimiter limiter;

    public RestAuthenticationHandler(final RestHandler handler, final BucklerConfig config, final AuthRateLimiter limiter) {
        this.handler = handler;
        this.config = config;
        this.limiter = limiter;
    }

    @Override
    public void handleRequest(final RestRequest request, final RestChannel channel, final NodeClient client)
            throws Exception {
        if (!config.isAuthBasicHttpEnabled()) {
            handler.handleRequest(request, channel, client);
            return;
        }
        // The limiter keys its failure counts on the client's IP from the HTTP channel, not on
        // anything inside the request.
        InetAddress address = request.getHttpChannel().getRemoteAddress().getAddress();
        // This is checked before the credentials, so a blocked client is refused until its window
        // ends even with the right header, and those refused attempts are not counted again.
        if (limiter.isBlocked(address)) {
            channel.sendResponse(new BytesRestResponse(RestStatus.TOO_MANY_REQUESTS, "Too many failed attempts"));
        } else if (limiter.authenticate(address, request.header("Authorization"))) {
            handler.handleRequest(request, channel, client);
        } else {
            BytesRestResponse response = new BytesRestResponse(RestStatus.UNAUTHORIZED, "Authentication required");
            // The challenge header makes HTTP clients such as browsers ask for credentials and
            // retry.
            response.addHeader("WWW-Authenticate", "Basic realm=\"buckler\"");
            channel.sendResponse(response);
        }
    }

    // Elasticsearch asks these of the wrapper, not of the handler.
    @Override
    public boolean canTripCircuitBreaker() {
        return handler.canTripCircuitBreaker();
    }

    @Override
    public boolean supportsContentStream() {
        return handler.supportsContentStream();
    }

    @Override
    public boolean allowsUnsafeBuffers() {
        return handler.allowsUnsafeBuffers();
    }

    @Override
    public boolean allowSystemIndexAccessByDefault() {
        return handler.allowSystemIndexAccessByDefault();
    }
}
