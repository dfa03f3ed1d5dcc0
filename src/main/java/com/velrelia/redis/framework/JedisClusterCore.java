package com.velrelia.redis.framework;

import com.velrelia.base.utils.SToolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All operations go through the single injected cluster client, so subclasses work only after
 * injection has set it.
 */
public abstract class JedisClusterCore {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(JedisClusterCore.class);

    protected redis.clients.jedis.JedisCluster jedisCluster;

    /**
     * Injected by bean name, so the container must define a JedisCluster bean named jedisCluster.
     */
    @Resource(name = "jedisCluster")
    public void setJedisCluster(redis.clients.jedis.JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    /**
     * 将key中储存的数字值增一.如果key不存在，那么key的值会先被初始化为0 操作失败,返回null 操作成功,返回值>0
     * 注意：如果执行失败，count返回null，成功返回结果为>0
     * 
     * @param key
     * @return 操作失败,返回null 操作成功,返回值>0
     */
    public Long incr(final String key) {
        return jedisCluster.incr(key);
    }

    /**
     * set key to hold the string value.
     * <p>
     * If key already holds a value, it is overwritten, regardless of its type.
     * Any previous time to live associated with the key is discarded on
     * successful SET operation.
     * <p>
     * Time complexity: O(1)
     * 
     * @param key
     * @param value
     * @return Status code reply
     */
    public String set(final String key, final String value) {
        return jedisCluster.set(key, value);
    }

    /**
     * The command is exactly equivalent to the following group of commands:
     * {@link #set(String, String) SET} + {@link #expire(String, int) EXPIRE}.
     * The operation is atomic.
     * <p>
     * 
     * @param key
     * @param value
     * @param expireSeconds
     * @return Status code reply
     */
    public String set(final String key, final String value, int expireSeconds) {
        // SETEX takes the seconds before the value, unlike this method's parameter order; value
        // and TTL are written in one command.
        return jedisCluster.setex(key, expireSeconds, value);
    }

    /**
     * Get the value of the specified key. If the key does not exist null is
     * returned. If the value stored at key is not a string an error is returned
     * because GET can only handle string values.
     * <p>
     * Time complexity: O(1)
     * 
     * @param key
     * @return Bulk reply
     */
    public String get(final String key) {
        return jedisCluster.get(key);
    }

    /**
     * 集合删除key方法，跳过不存在的key，返回删除的key数量
     * 
     * @param keys
     * @return
     */
    public Long del(String... keys) {
        Long deleted = 0L;
        // A null array deletes nothing; otherwise keys are checked and deleted one by one, in
        // array order.
        if (null != keys) {
            Long[] results = new Long[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // A missing key is skipped; later keys in the array are still deleted.
                if (!jedisCluster.exists(keys[i])) {
                    continue;
                }
                results[i] = jedisCluster.del(keys[i]);
                deleted += results[i];
            }
        }
        return deleted;
    }

    /**
     * 设置hashmap
     * 
     * @param hashMapKey
     * @param hashMapValue
     * @param expireSeconds
     * @return
     */
    public String setHashMap(String hashMapKey,
            Map<String, String> hashMapValue, final Integer expireSeconds) {
        // 结果
        String setHashMapResult = setHashMap(hashMapKey, hashMapValue);
        // The TTL is set by a second command after HMSET, so the two are not atomic; a null or
        // non-positive value leaves any existing TTL unchanged.
        if (null != expireSeconds && expireSeconds > 0) {
            expire(hashMapKey, expireSeconds);
        }
        return setHashMapResult;
    }

    /**
     * 设置hashmap
     * 
     * @param hashMapKey
     * @param hashMapValue
     * @return
     */
    public String setHashMap(String hashMapKey,
            Map<String, String> hashMapValue) {
        // 结果
        return jedisCluster.hmset(hashMapKey, hashMapValue);
    }

    /**
     * 获取hashmap值
     * 
     * @param hashMapKey
     * @param hashMapTarget
     * @return
     */
    public List<String> getHashMap(String hashMapKey, String[] hashMapTarget) {
        return jedisCluster.hmget(hashMapKey, hashMapTarget);
    }

    /**
     * 获取hashmap的指定target值
     * 
     * @param hashMapKey
     * @param hashMapTarget
     * @return
     */
    public String getHashMap(String hashMapKey, String hashMapTarget) {
        // HMGET returns one entry per requested field, null for a missing field, so index 0 holds
        // this field's value.
        List<String> resultList = jedisCluster.hmget(hashMapKey,
                new String[] { hashMapTarget });
        // A null or empty reply yields null, the same as a missing field.
        if (null != resultList && resultList.size() > 0) {
            return resultList.get(0);
        }
        return null;
    }


    /**
     * 获取hashmap大小
     * 
     * @param hashMapKey
     * @return
     */
    public Long hashMapSize(String hashMapKey) {
        return jedisCluster.hlen(hashMapKey);
    }

    /**
     * redis集合中是否存在hashmap
     * 
     * @param hashMapKey
     * @return
     */
    public boolean hashMapExit(String hashMapKey) {
        return jedisCluster.exists(hashMapKey);
    }

    /**
     * 获取hashmap所有的key
     * 
     * @param hashMapKey
     * @return
     */
    public Set<String> hashMapAllKeys(String hashMapKey) {
        return jedisCluster.hkeys(hashMapKey);
    }

    /**
     * 获取hashmap所有的value
     * 
     * @param hashMapKey
     * @return
     */
    public List<String> hashMapAllValues(String hashMapKey) {
        return jedisCluster.hvals(hashMapKey);
    }

    /**
     * 删除单个hash map下的key命名
     * 
     * @param hashMapKey
     * @param hashMapTarget
     * @return
     */
    public Long hashMapDel(String hashMapKey, String hashMapTarget) {
        return jedisCluster.hdel(hashMapKey, new String[] { hashMapTarget });
    }

    /**
     * 删除hash map下key的多个命名
     * 
     * @param hashMapKey
     * @param hashMapTargets
     * @return
     */
    public Long hashMapDel(String hashMapKey, String[] hashMapTargets) {
        return jedisCluster.hdel(hashMapKey, hashMapTargets);
    }

    /**
     * expires the a given key in seconds.
     * <p>
     * The key will be deleted at the end of the period.
     * Time complexity: O(1)
     * 
     * @param key
     * @param seconds
     */
    public void expire(String key, final int seconds) {
        jedisCluster.expire(key, seconds);
    }

    public String exectScript(String script,String key,String value){
    	// The count 1 makes key the only key (KEYS[1]); value is passed as ARGV[1].
    	return SToolUtils.object2String(jedisCluster.eval(script, 1,key,value));
    }
    /**
     * Closes the given client; an IOException from close is logged and not rethrown.
     */
    public static void releaseConnection(redis.clients.jedis.JedisCluster jedisCluster) {
        try {
            jedisCluster.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

}
