package com.github.melrevia.web.filter.trace;

/**
 * 自定义链路跟踪信息
 */
public interface CustomizedTraceInfo {

    /**
     * 名称
     */
    String name();

    /**
     * 值
     */
    String value();
}
