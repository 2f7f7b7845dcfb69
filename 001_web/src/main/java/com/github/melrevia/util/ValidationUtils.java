/*
 * Non-instantiable holder for validation types. ValidationMessage pairs one failed field with its
 * message; both are fixed at construction and read through getters.
 */
package com.github.melrevia.util;

/**
 * 校验工具
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * 校验失败的字段及消息
     */
    public static class ValidationMessage {

        private final String field;

        private final String message;

        public ValidationMessage(String field, String message) {
            this.field = field;
            this.message = message;
        }

        public String getField() {
            return field;
        }

        public String getMessage() {
            return message;
        }
    }

}
