/*
 * Null-aware helpers for primitive wrapper values.
 */
package com.github.melrevia.util;

import org.apache.commons.lang3.ClassUtils;

/**
 * 基本类型工具
 */
public final class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    /**
     * 是否为基本类型的包装对象
     */
    public static boolean isPrimitive(Object object) {
        // Primitives arrive boxed as Object, so this checks for wrapper classes; null gives false.
        return object != null && ClassUtils.isPrimitiveOrWrapper(object.getClass());
    }

    public static long getValue(Long value, long defaultValue) {
        // getValue(null, 5) returns 5; any other value is unboxed.
        return value == null ? defaultValue : value;
    }

}
