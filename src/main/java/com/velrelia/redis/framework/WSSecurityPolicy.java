/*
 * Issues access tokens, stores them in the Redis cluster through the inherited set-with-expiry
 * call, and checks presented tokens against what is stored. There are two token kinds. The first
 * is an MD5 digest of a key, a fixed secret and the current second, stored under that key. The
 * second is a signed JWT stored as a Redis key whose value is one attribute read from the token's
 * JSON subject. isValidToken succeeds only while that entry exists and equals the same attribute
 * re-read from the token, so generateToken(id, subject, attribute, seconds) must first run with
 * the same attribute name.
 */
package com.velrelia.redis.framework;

import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 根据业务需要redis 会缓存客户访问的token作定时处理，主要判断但会客户端反会的token与缓存token相符合具体返回boolean
 * 
 * 
 */
public class WSSecurityPolicy extends JedisClusterCore {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(WSSecurityPolicy.class);

    /**
     * 生产密钥key
     */
    private static final String privateKey = "PRIVATE_KEY_PLACEHOLDER";

    /** 与privateKey一起生成hs256签名密钥 */
    public static final String JWT_SECRET = "JWT_SECRET_PLACEHOLDER";

    private static final String PROFILES = "test";

    /**
     * 7200 seconds, the fallback TTL for tokens from generateToken(sessionId, expireSeconds);
     * static tokens and JWTs fall back to 86400.
     */
    public static final Integer DEFAULT_EXPIR_SECONDS = 2 * 3600;

    public static final Integer DEFAULT_EXPIR_TOKEN = 24 * 3600;

    /**
     * 读取redis的token
     * 
     * @param sessionId
     * @return
     */
    public String getTokenByKey(String sessionId) {
        // 从缓存读取
        // Null when the key is absent or its TTL has run out.
        return get(sessionId);
    }

    /**
     * 1.md5由sessionId、静态密钥和当前时间生成token，
     * 2.以sessionId为key将token设置到缓存
     * 
     * @param sessionId
     *            ，key的值
     * @param expireSeconds
     *            过期时间
     * @return token
     */
    public String generateToken(String sessionId, Integer expireSeconds) {
        // 如果过期时间为空或非正，使用默认过期时间
        if (null == expireSeconds || expireSeconds <= 0) {
            expireSeconds = DEFAULT_EXPIR_SECONDS;
        }
        // The timestamp has one-second resolution, so two calls for the same sessionId within one
        // second give the same digest. Either way, the later call overwrites the cached token and
        // resets its TTL.
        String tokenStr = Hashing.md5().newHasher()
                .putString(sessionId, Charsets.UTF_8)
                .putString(privateKey, Charsets.UTF_8)
                .putString(getDate(), Charsets.UTF_8).hash().toString();
        // 写入redis，调用到父类
        set(sessionId, tokenStr, expireSeconds);
        return tokenStr;
    }
    
    

    /**
     * 根据tokenKey生成token并设置到缓存
     * @param tokenKey
     * @param expireSeconds
     * @return
     */
    public String generateStaticToken(String tokenKey, Integer expireSeconds) {
        // 如果过期时间为空或非正，使用默认过期时间
        if (null == expireSeconds || expireSeconds <= 0) {
            expireSeconds = DEFAULT_EXPIR_TOKEN;
        }
        String tokenStr = Hashing.md5().newHasher()
                .putString(tokenKey, Charsets.UTF_8)
                .putString(privateKey, Charsets.UTF_8)
                .putString(getDate(), Charsets.UTF_8).hash().toString();
        // 写入redis，调用到父类
        set(tokenKey, tokenStr, expireSeconds);
        return tokenStr;
    }

    /**
     * 返回当前时间
     * 
     * @return
     */
    private static String getDate() {
        Date date = new Date(System.currentTimeMillis());
        return FastDateFormat.getInstance("yyyyMMddHHmmss").format(date);
    }

    public static void main(String[] args) {
    	// The bean comes from the Spring context so that setJedisCluster has been injected; an
    	// instance made with new would have no cluster to write to.
    	WSSecurityPolicy ws = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(WSSecurityPolicy.class);
		// Caches the token for 60 seconds, with the memberAccount value from the JSON subject as
		// its stored value.
		String token = ws.generateToken("demo", "{\"memberAccount\":\"d01\",\"password\":\"123456\"}", "memberAccount", 60);
		LOGGER.info(token);
		ws.isValidToken(token, "memberAccount");
	}
    
    /**
     * 由字符串生成加密key
     * @return
     */
    public static SecretKey generalKey() {
        String stringKey = privateKey + JWT_SECRET;
        // The concatenated constants are read as Base64 text, and the decoded bytes key both HS256
        // signing and parseJWT. Changing either constant makes every JWT already issued fail
        // verification.
        byte[] encodedKey = Base64.decodeBase64(stringKey);
        return new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
    }
    /**
     * 生成指定主题的JWT
     * @param id token id
     * @param subject token subject
     * @param targetAttribute 存储到redis的动态key名
     * @param expireSeconds 有效时间，单位秒
     * @return token字符串
     */
    public String generateToken(String id, String subject,String targetAttribute,Integer expireSeconds) {
        // 如果过期时间为空或非正，使用默认过期时间
        if (null == expireSeconds || expireSeconds <= 0) {
            expireSeconds = DEFAULT_EXPIR_TOKEN;
        }
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        SecretKey key = generalKey();
        //设置过期时间，单位毫秒，在有效时间上再加5秒
        long ttlMillis = expireSeconds * 1000L + 5000;
        
        JwtBuilder builder = Jwts.builder()
                .setId(id)
                .setIssuedAt(now)
                .setSubject(subject) // 大多数情况下，该属性是一串JSON
                .signWith(signatureAlgorithm, key);
        // expireSeconds is positive by this point, so ttlMillis is at least 5000 and an expiration
        // is always set. The JWT outlives its Redis entry by 5 seconds, e.g. 60 seconds gives exp
        // = now + 65,000 ms.
        if (ttlMillis >= 0) {
            long expMillis = nowMillis + ttlMillis;
            Date exp = new Date(expMillis);
            builder.setExpiration(exp);  // 过期时间
        }
        String tokenStr = builder.compact();
        // The new token is parsed back only to read its subject, which must be JSON text for the
        // attribute lookup to work before anything is cached.
        Claims claims = parseJWT(tokenStr);
        String targetValue = JSONObject.parseObject(claims.getSubject()).getString(targetAttribute);
        // 写入redis，调用到父类
        set(tokenStr, targetValue, expireSeconds);
        return tokenStr;
    }
    /**
     * 判断token是否有效：解析token得到targetAttribute的值，与缓存中该token对应的值比较
     * @param userTokenStr token字符串
     * @param targetAttribute 存储到redis的动态key名
     */
    public boolean isValidToken(String userTokenStr,String targetAttribute) {
        String targetValue = null;
        if(null == userTokenStr || "".equals(userTokenStr)){
            return false;
        }
        // 解析Token获取subjet；过期、被篡改或格式错误的token无效
        Claims claims;
        // Expired, wrongly signed and malformed tokens all end here as false instead of an
        // exception.
        try {
            claims = parseJWT(userTokenStr);
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
        JSONObject json = JSONObject.parseObject(claims.getSubject());
        // 获得动态的targetAttribute值
        targetValue = json.getString(targetAttribute);
         // 从缓存读取
        String redisTokenValue = get(userTokenStr);
        // A missing entry means the TTL ran out or the token was never cached. This is what
        // rejects a token during the 5 seconds it is still within its own exp.
        if(null == redisTokenValue || "".equals(redisTokenValue)){
            return false;
        }
        // 比较
        if(null != targetValue && redisTokenValue.equals(targetValue)){
            return true;
        }
        return false;
    }
    
    /**
     * 解析JWT字符串
     * @param jwt
     * @return
     */
    public Claims parseJWT(String jwt) {
    	SecretKey key = generalKey();
        // Uses the same key derivation as signing and checks exp; a failure throws rather than
        // returning null.
        return Jwts.parser()
                .setSigningKey(key)
                .parseClaimsJws(jwt).getBody();
    }
}
