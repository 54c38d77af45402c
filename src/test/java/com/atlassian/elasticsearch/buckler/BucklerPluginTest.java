/*
 * Starts real nodes in-process with the buckler HTTP and transport types. Each node has its own
 * home folder, HTTP port 9250 plus an offset and transport port 9350 plus the same offset. Nodes a
 * and b share the password and TLS, so b finds a through the seed host 9350. Over HTTPS, a refuses
 * an unauthenticated call, lists both nodes and shows no password setting. A node with the wrong
 * password and one with TLS and authentication off then start but never learn of a master.
 */
package com.atlassian.elasticsearch.buckler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BucklerPluginTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void securedNodesFormOneClusterAndKeepOthersOut() throws Exception {
        // Node a starts first because it is the initial master and its transport port is every
        // node's seed host.
        try (Node a = start("a", 0, "secret", true); Node b = start("b", 1, "secret", true)) {
            assertEquals("401", get("https://localhost:9250/", null));
            // admin:secret
            assertEquals("a\nb\n", get("https://localhost:9250/_cat/nodes?h=name&s=name", "Basic YWRtaW46c2VjcmV0"));
            // filter_path keeps only fields named password, so "{}" means no node's settings show
            // one.
            assertEquals("{}", get("https://localhost:9250/_nodes/settings?filter_path=**.password", "Basic YWRtaW46c2VjcmV0"));
            // Each start waits the initial state timeout for a master that it can't join.
            try (Node wrongPassword = start("c", 2, "wrong", true); Node plain = start("d", 3, "secret", false)) {
                // With HTTP TLS and authentication off, node d answers plain HTTP without
                // credentials.
                assertTrue(get("http://localhost:9253/", null).contains("\"name\" : \"d\""));
                // A local cluster state read shows only what this node knows, so a null master id
                // means it never joined a and b.
                assertNull(wrongPassword.client().admin().cluster().prepareState().setLocal(true).get().getState().nodes().getMasterNodeId());
                assertNull(plain.client().admin().cluster().prepareState().setLocal(true).get().getState().nodes().getMasterNodeId());
            }
        }
    }

    private Node start(final String name, final int offset, final String password, final boolean secure) throws Exception {
        Settings settings = Settings.builder().put("path.home", folder.newFolder(name).toPath()).put("node.name", name)
                .put("cluster.initial_master_nodes", "a").put("discovery.seed_hosts", "127.0.0.1:9350")
                .put("discovery.initial_state_timeout", "5s").put("http.type", "buckler").put("transport.type", "buckler")
                .put("http.port", 9250 + offset).put("transport.port", 9350 + offset)
                .put("tls.http.enabled", secure).put("tls.tcp.enabled", secure)
                .put("auth.basic.http.enabled", secure).put("auth.basic.tcp.enabled", secure)
                .put("auth.basic.username", "admin").put("auth.basic.password", password)
                .put("tls.keystore.path", "buckler.p12").put("tls.keystore.password", "changeit").build();
        return new Node(new Environment(settings, Paths.get("src/test/resources")),
                Arrays.asList(Netty4Plugin.class, BucklerPlugin.class), true) {
        }.start();
    }

    private static String get(final String url, final String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        int status = connection.getResponseCode();
        // The \A delimiter makes next() return the whole body as one token; any status other than
        // 200 comes back as its number.
        return status == 200 ? new Scanner(connection.getInputStream()).useDelimiter("\\A").next() : String.valueOf(status);
    }
}
