package net.sf.ehcache.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A real ehcache RMICachePeer on 127.0.0.1, called over RMI through the project's stub. */
public class RMICachePeerStubTest {

    private CacheManager manager;
    private Cache cache;
    private RMICachePeer peer;

    @Before
    public void setUp() throws Exception {
        // Set before the peer is exported, so its stub points at the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Configuration config = new Configuration().name("stubTest").updateCheck(false)
                .defaultCache(new CacheConfiguration("default", 100));
        manager = new CacheManager(config);
        // Built from the default cache configuration, with its limit of 100 elements in memory.
        manager.addCache("peerCache");
        cache = manager.getCache("peerCache");
        peer = new RMICachePeer(cache, "127.0.0.1", 0, 0, 2000);
    }

    @After
    public void tearDown() throws Exception {
        // Forced unexport, even with calls still in progress.
        if (peer != null) UnicastRemoteObject.unexportObject(peer, true);
        if (manager != null) manager.shutdown();
    }

    @Test
    public void callsReachTheRealCacheThroughTheProjectStub() throws Exception {
        CachePeer stub = (CachePeer) RemoteObject.toStub(peer);
        // Checks that the stub is RMICachePeer_Stub and that the class came from the project's
        // target/classes/ folder.
        assertSame(RMICachePeer_Stub.class, stub.getClass());
        String source = stub.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        assertTrue(source, source.endsWith("target/classes/"));

        assertEquals("peerCache", stub.getName());
        stub.put(new Element("k1", "v1"));
        stub.put(new Element("k2", "v2"));
        assertEquals("v1", cache.get("k1").getObjectValue());
        assertEquals("v2", stub.getQuiet("k2").getObjectValue());
        assertNull(stub.getQuiet("none"));
        List<?> keys = stub.getKeys();
        // The cache returns keys in no fixed order, so they are sorted before comparing.
        Collections.sort((List<String>) keys);
        assertEquals(Arrays.asList("k1", "k2"), keys);
        List<?> elements = stub.getElements(Arrays.asList("k2"));
        assertEquals("v2", ((Element) elements.get(0)).getObjectValue());

        assertTrue(stub.remove("k1"));
        // A second remove of the same key returns false.
        assertFalse(stub.remove("k1"));
        assertNull(cache.get("k1"));
        stub.removeAll();
        assertEquals(0, cache.getSize());
    }
}
