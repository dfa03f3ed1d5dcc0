/*
 * Tests WSSecurityPolicy's session tokens, static tokens and JWTs against a live cluster. Stored
 * values are checked through the policy, and TTLs through the raw JedisCluster bean. Keys carry a
 * random prefix for each run.
 */
package com.velrelia.redis.framework;

import static org.junit.Assert.*;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import io.jsonwebtoken.Claims;

public class WSSecurityPolicyTest {

    private static final String PREFIX = "ws-test:" + UUID.randomUUID() + ":";

    private static WSSecurityPolicy ws;

    private static redis.clients.jedis.JedisCluster cluster;

    @BeforeClass
    public static void wire() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        ws = context.getBean(WSSecurityPolicy.class);
        cluster = context.getBean("jedisCluster", redis.clients.jedis.JedisCluster.class);
    }

    @Test
    public void sessionToken() {
        String sessionId = PREFIX + "session";
        String token = ws.generateToken(sessionId, null);
        // Even with a null second argument, the token is 32 lowercase hex characters, stored under
        // sessionId with DEFAULT_EXPIR_SECONDS.
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertEquals(token, ws.getTokenByKey(sessionId));
        assertTrue(cluster.ttl(sessionId) > WSSecurityPolicy.DEFAULT_EXPIR_SECONDS - 10 && cluster.ttl(sessionId) <= WSSecurityPolicy.DEFAULT_EXPIR_SECONDS);
        assertNull(ws.getTokenByKey(PREFIX + "unknown"));
        ws.del(sessionId);
    }

    @Test
    public void staticToken() {
        String tokenKey = PREFIX + "static";
        String token = ws.generateStaticToken(tokenKey, 0);
        assertEquals(token, ws.getTokenByKey(tokenKey));
        // With 0 passed as the time, the test expects the expiry to be DEFAULT_EXPIR_TOKEN.
        assertTrue(cluster.ttl(tokenKey) > WSSecurityPolicy.DEFAULT_EXPIR_TOKEN - 10 && cluster.ttl(tokenKey) <= WSSecurityPolicy.DEFAULT_EXPIR_TOKEN);
        ws.del(tokenKey);
    }

    @Test
    public void jwt() {
        String id = PREFIX + "jwt";
        String subject = "{\"memberAccount\":\"d01\",\"password\":\"123456\"}";
        String token = ws.generateToken(id, subject, "memberAccount", 60);
        // The JWT itself is the Redis key. Its stored value is the memberAccount field taken from
        // the JSON subject, and it expires after 60 seconds.
        assertEquals("d01", ws.get(token));
        assertTrue(cluster.ttl(token) > 50 && cluster.ttl(token) <= 60);
        Claims claims = ws.parseJWT(token);
        assertEquals(id, claims.getId());
        assertEquals(subject, claims.getSubject());

        assertTrue(ws.isValidToken(token, "memberAccount"));
        // An empty string, a malformed token, or a field other than the stored one ("password")
        // all fail validation.
        assertFalse(ws.isValidToken("", "memberAccount"));
        assertFalse(ws.isValidToken("not-a-token", "memberAccount"));
        assertFalse(ws.isValidToken(token, "password"));
        ws.del(token);
        // After the Redis entry is deleted, the still well-formed JWT is rejected, so validity
        // depends on the stored key.
        assertFalse(ws.isValidToken(token, "memberAccount"));
    }
}
