/*
 * Writes 600 string entries to a Redis cluster reached through six seed nodes on one host, pausing
 * between rounds, then logs how long the run took. The host comes from the redis.host system
 * property, defaulting to the local loopback address. Any exception raised while connecting or
 * writing is logged and not rethrown.
 */
package com.velrelia.redis.framework;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;

/**
 * Redis集群测试方法
 *
 */
public class JedisCluster {
	private static final Logger LOGGER = LoggerFactory.getLogger(JedisCluster.class);

	public void test(){
		long beginTime = System.nanoTime();
		String host = System.getProperty("redis.host", "127.0.0.1");
		Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
		//Jedis Cluster will attempt to discover cluster nodes automatically 
		jedisClusterNodes.add(new HostAndPort(host, 7000));
		jedisClusterNodes.add(new HostAndPort(host, 7005));
		jedisClusterNodes.add(new HostAndPort(host, 7001));
		jedisClusterNodes.add(new HostAndPort(host, 7002));
		jedisClusterNodes.add(new HostAndPort(host, 7004));
		jedisClusterNodes.add(new HostAndPort(host, 7003));
 
		try (redis.clients.jedis.JedisCluster jc = new redis.clients.jedis.JedisCluster(jedisClusterNodes)) {
			for(int i=0; i< 200; ++i){
				jc.set(i+"_A", i+"_123");  
				jc.set(i+"_B", i+"_234");  
				jc.set(i+"_C", i+"_345");				
				// Each round writes three keys and then sleeps 200 ms, so 200 rounds take at least
				// about 40 seconds.
				Thread.sleep(200);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} 
		long elapsedTime = (System.nanoTime() - beginTime);
		
		// The first figure is in nanoseconds; dividing by 1000 twice gives whole milliseconds,
		// e.g. 40,500,000,000 ns is logged as 40500.
		LOGGER.info(elapsedTime + "------------>" + elapsedTime/1000/1000);

	}
}
