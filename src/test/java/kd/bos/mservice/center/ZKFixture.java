/*
 * Each test class gets one server through BeforeAll and AfterAll. Each test instance gets a fresh
 * cluster name, so tests sharing the server don't see each other's data.
 */
package kd.bos.mservice.center;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * A ZooKeeper config center for the tests: curator-test's TestingServer, started once per test
 * class, and its url with the root path ROOT; each test takes a cluster of its own.
 */
public abstract class ZKFixture {

    protected static final String ROOT = "/zt";

    private static TestingServer server;

    protected static String url;

    /**
     * Taken from nanoTime when the instance is created. JUnit creates a new instance per test
     * method by default, so each method gets a different cluster.
     */
    protected final String cluster = "t" + System.nanoTime();

    @BeforeAll
    protected static void startServer() throws Exception {
        // true starts the server at once, on a port chosen by curator-test.
        server = new TestingServer(true);
        // The client url is the server's connect string plus the rootPath, user and password query
        // parameters.
        url = server.getConnectString() + "?rootPath=" + ROOT + "&user=u&password=p";
    }

    @AfterAll
    protected static void stopServer() throws Exception {
        server.close();
    }
}
