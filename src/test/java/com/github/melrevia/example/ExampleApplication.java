/*
 * Starts the example Spring Boot application and supplies the beans the library uses here: a
 * single-server RedissonClient and a CustomizedTraceInfo.
 */
package com.github.melrevia.example;

import com.github.melrevia.web.filter.trace.CustomizedTraceInfo;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：引入组件库，提供RedissonClient
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Spring calls shutdown when the context closes, which releases Redisson's connections and
     * threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${redis.address}") String address) {
        Config config = new Config();
        // The address comes from the redis.address property; startup fails when it cannot be
        // resolved.
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @Bean
    public CustomizedTraceInfo appTraceInfo() {
        // A fixed name/value pair; the tests expect it in the MDC as app=example during a request.
        return new CustomizedTraceInfo() {
            @Override
            public String name() {
                return "app";
            }

            @Override
            public String value() {
                return "example";
            }
        };
    }

}
