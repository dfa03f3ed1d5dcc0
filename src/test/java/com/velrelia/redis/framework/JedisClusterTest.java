/*
 * Runs JedisCluster().test() and checks that it wrote i_A, i_B and i_C as i_123, i_234 and i_345
 * for every i from 0 to 199. Those keys are deleted first, so the values read back must come from
 * this run.
 */
package com.velrelia.redis.framework;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class JedisClusterTest {

    @Test
    public void writesItsKeys() {
        JedisClusterCore core = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(WSSecurityPolicy.class);
        for (int i = 0; i < 200; ++i) {
            core.del(i + "_A", i + "_B", i + "_C");
        }
        new JedisCluster().test();
        for (int i = 0; i < 200; ++i) {
            assertEquals(i + "_123", core.get(i + "_A"));
            assertEquals(i + "_234", core.get(i + "_B"));
            assertEquals(i + "_345", core.get(i + "_C"));
        }
    }
}
