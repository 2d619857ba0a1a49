/*
 * Stand-in for the application's static bean lookup: a plain map of the beans that
 * RuoYiApplication registers.
 */
package com.ruoyi.common.utils.spring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Misses throw IllegalArgumentException here, where Spring's bean factory throws
 * NoSuchBeanDefinitionException.
 */
public class SpringUtils {
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static void register(String name, Object bean) {
        BEANS.put(name, bean);
    }

    public static Object getBean(String name) {
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new IllegalArgumentException("No bean named " + name);
        }
        return bean;
    }

    public static <T> T getBean(Class<T> type) {
        for (Object bean : BEANS.values()) {
            if (type.isInstance(bean)) {
                return type.cast(bean);
            }
        }
        throw new IllegalArgumentException("No bean of type " + type.getName());
    }
}
