/*
 * Holds one shared Jackson ObjectMapper that writes java.time values and java.util.Date as
 * formatted text rather than timestamps. getJavaTimeModule gives LocalDateTime, LocalDate and
 * LocalTime one fixed pattern each, used for both writing and reading, and is public so other
 * mappers can register the same formats. toJson serializes with the shared mapper.
 */
package com.github.melrevia.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * JSON工具
 */
public final class JsonUtils {

    /**
     * Used for LocalDateTime and for java.util.Date, so both types come out in the same shape.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * The patterns are compile-time constants, so they are ready when this initializer calls
     * getJavaTimeModule during class loading. Disabling WRITE_DATES_AS_TIMESTAMPS makes Date
     * values use the SimpleDateFormat instead of epoch numbers.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(getJavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setDateFormat(new SimpleDateFormat(DATETIME_FORMAT));

    private JsonUtils() {
    }

    public static String getDatetimeFormat() {
        return DATETIME_FORMAT;
    }

    /**
     * LocalDateTime、LocalDate、LocalTime按固定格式转换的模块
     */
    public static JavaTimeModule getJavaTimeModule() {
        // Builds a new module with its own formatters on every call.
        DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        javaTimeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(datetimeFormatter));
        javaTimeModule.addSerializer(LocalDate.class, new LocalDateSerializer(dateFormatter));
        javaTimeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(timeFormatter));
        // Reading uses the same formatters, so text written by toJson parses back, while other
        // layouts fail.
        javaTimeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(datetimeFormatter));
        javaTimeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(dateFormatter));
        javaTimeModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(timeFormatter));
        return javaTimeModule;
    }

    public static String toJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Checked Jackson failures are rethrown unchecked. A null argument is not a failure
            // and gives the text null.
            throw new IllegalStateException(e);
        }
    }

}
