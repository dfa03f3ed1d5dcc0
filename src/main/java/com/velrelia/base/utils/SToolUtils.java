/*
 * Holds a static helper that returns an object's toString, passing null through unchanged.
 */
package com.velrelia.base.utils;

/**
 * 工具类
 *
 */
public class SToolUtils {

    /**
     * 对象转字符串，null返回null
     * 
     * @param obj
     * @return
     */
    public static String object2String(Object obj) {
        return null == obj ? null : obj.toString();
    }
}
