/*
 * Exercises JedisClusterCore's string, hash and Lua-script calls against a live Redis cluster
 * built from applicationContext.xml. Results are checked through the core, and expiries through
 * the raw JedisCluster bean. wire() runs once before any test and fills the two static fields
 * every test relies on. Each test deletes the keys it wrote, so runs leave nothing behind.
 */
package com.velrelia.redis.framework;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.exceptions.JedisException;

public class JedisClusterCoreTest {

    /**
     * A random UUID per run keeps these keys apart from other runs and from existing data in the
     * cluster.
     */
    private static final String PREFIX = "core-test:" + UUID.randomUUID() + ":";

    private static JedisClusterCore core;

    private static redis.clients.jedis.JedisCluster cluster;

    @BeforeClass
    public static void wire() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        // The WSSecurityPolicy bean is assigned to a JedisClusterCore field, so its inherited
        // calls are the ones under test.
        core = context.getBean(WSSecurityPolicy.class);
        cluster = context.getBean("jedisCluster", redis.clients.jedis.JedisCluster.class);
    }

    @Test
    public void stringCalls() {
        String a = PREFIX + "a", b = PREFIX + "b", c = PREFIX + "c";
        assertEquals("OK", core.set(a, "1"));
        assertEquals("1", core.get(a));
        core.set(b, "2", 100);
        assertEquals("2", core.get(b));
        // The window of 90 to 100 allows for seconds that pass between the set and the TTL reads.
        assertTrue(cluster.ttl(b) > 90 && cluster.ttl(b) <= 100);
        assertEquals(Long.valueOf(1), core.incr(c));
        assertEquals(Long.valueOf(2), core.incr(c));
        core.expire(c, 50);
        assertTrue(cluster.ttl(c) > 40 && cluster.ttl(c) <= 50);

        // Four keys are passed, but only three exist, so the reply of 3 shows the missing key is
        // not counted.
        assertEquals(Long.valueOf(3), core.del(a, PREFIX + "missing", b, c));
        assertNull(core.get(a));
        assertNull(core.get(b));
        assertNull(core.get(c));
    }

    @Test
    public void hashCalls() {
        String key = PREFIX + "hash";
        Map<String, String> map = new HashMap<String, String>();
        map.put("f1", "v1");
        map.put("f2", "v2");
        map.put("f3", "v3");
        assertEquals("OK", core.setHashMap(key, map));
        // A TTL of -1 means no expiry, so setHashMap without a time leaves the hash persistent.
        assertEquals(-1L, cluster.ttl(key).longValue());
        // Values come back in the order the fields were requested, with null in the slot of the
        // missing field.
        assertEquals(Arrays.asList("v1", "v2", null), core.getHashMap(key, new String[] { "f1", "f2", "none" }));
        assertEquals("v3", core.getHashMap(key, "f3"));
        assertNull(core.getHashMap(key, "none"));
        assertEquals(Long.valueOf(3), core.hashMapSize(key));
        assertTrue(core.hashMapExit(key));
        assertEquals(map.keySet(), core.hashMapAllKeys(key));
        assertEquals(new HashSet<String>(map.values()), new HashSet<String>(core.hashMapAllValues(key)));
        assertEquals(Long.valueOf(1), core.hashMapDel(key, "f1"));
        // Only f2 and f3 exist, giving 2. Removing the last fields removes the key itself, so
        // hashMapExit then returns false.
        assertEquals(Long.valueOf(2), core.hashMapDel(key, new String[] { "f2", "f3", "none" }));
        assertFalse(core.hashMapExit(key));

        String expiring = PREFIX + "hash-expiring";
        core.setHashMap(expiring, map, 100);
        assertTrue(cluster.ttl(expiring) > 90 && cluster.ttl(expiring) <= 100);
        core.del(expiring);
    }

    @Test
    public void exectScript() {
        String key = PREFIX + "script";
        assertEquals("v", core.exectScript("redis.call('SET', KEYS[1], ARGV[1]) return redis.call('GET', KEYS[1])", key, "v"));
        // INCRBY on the just-deleted key starts from 0, so 0 + 5 gives 5.
        assertEquals("5", core.exectScript("redis.call('DEL', KEYS[1]) return redis.call('INCRBY', KEYS[1], ARGV[1])", key, "5"));
        core.del(key);
    }

    @Test(expected = JedisException.class)
    public void releaseConnection() {
        // A separate context supplies its own cluster, so releasing it leaves the shared static
        // cluster usable for the other tests.
        redis.clients.jedis.JedisCluster own = new ClassPathXmlApplicationContext("applicationContext.xml")
                .getBean("jedisCluster", redis.clients.jedis.JedisCluster.class);
        own.set(PREFIX + "released", "v");
        JedisClusterCore.releaseConnection(own);
        // Any use of the cluster after releaseConnection is expected to throw JedisException.
        own.get(PREFIX + "released");
    }
}
