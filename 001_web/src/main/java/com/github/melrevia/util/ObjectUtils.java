/*
 * Renders log text for argument arrays or return values as JSON through JsonUtils.toJson.
 */
package com.github.melrevia.util;

/**
 * 对象工具
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * 参数数组或返回值的日志文本
     */
    public static String toString(Object object) {
        return JsonUtils.toJson(object);
    }

}
