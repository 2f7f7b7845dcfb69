/*
 * Example REST controller whose endpoints each exercise one library feature: response wrapping and
 * its opt-out, validation, exception replies, MDC contents, call logging, idempotent and
 * distributed locks, and async execution.
 */
package com.github.melrevia.example;

import com.github.melrevia.web.advice.annotation.NotWrapResponseBody;
import com.github.melrevia.web.entity.vo.ResponseResultVO;
import com.github.melrevia.web.interceptor.annotation.DistributedLock;
import com.github.melrevia.web.interceptor.annotation.EnableReturnLog;
import com.github.melrevia.web.interceptor.annotation.Idempotent;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
public class ExampleController {

    @Autowired
    private ExampleAsyncService asyncService;

    @GetMapping("/item")
    public Item item() {
        // The id exceeds 2^53 and the time has fixed fields, so tests can check long-as-string and
        // date output.
        return new Item(1234567890123456789L, "item", LocalDateTime.of(2026, 1, 2, 3, 4, 5));
    }

    @PostMapping("/item")
    public Item save(@Valid @RequestBody Item item) {
        return item;
    }

    @GetMapping("/form")
    public Item form(@Valid Item item) {
        return item;
    }

    @GetMapping("/echo")
    public String echo(@NotBlank @RequestParam String text) {
        return text;
    }

    @GetMapping("/count")
    public Integer count() {
        return 42;
    }

    @GetMapping("/failed")
    public ResponseResultVO<String> failed() {
        // This is already a result object, so tests can check it is not wrapped twice.
        return ResponseResultVO.failed("built");
    }

    @NotWrapResponseBody
    @GetMapping("/raw")
    public Item raw() {
        return new Item(1L, "raw", null);
    }

    @GetMapping("/illegal")
    public String illegal() {
        throw new IllegalArgumentException("name is wrong");
    }

    @GetMapping("/error")
    public String error(@RequestParam String message) {
        // The message comes from the query, so tests can vary the text for one exception type.
        throw new IllegalStateException(message);
    }

    @GetMapping("/mdc")
    public Map<String, String> mdc() {
        return MDC.getCopyOfContextMap();
    }

    /**
     * Also logs the return value, not only the arguments.
     */
    @EnableReturnLog
    @GetMapping("/logged")
    public String logged() {
        return "returned-value";
    }

    /**
     * Both attributes are SpEL over the parameters: id 7 gives key idempotent:7, and millis, 5000
     * by default, gives the expiry.
     */
    @Idempotent(lockKey = "'idempotent:' + #id", expiredMillis = "#millis")
    @GetMapping("/idempotent/{id}")
    public String idempotent(@PathVariable String id, @RequestParam(defaultValue = "5000") long millis,
                             @RequestParam(defaultValue = "0") long sleep) throws InterruptedException {
        // Sleeping keeps the key held long enough for concurrent calls to overlap.
        Thread.sleep(sleep);
        return id;
    }

    /**
     * The key is the id itself, so a blank id gives a blank key and a 400.
     */
    @DistributedLock(lockKey = "#id")
    @GetMapping("/lock/{id}")
    public String lock(@PathVariable String id, @RequestParam(defaultValue = "0") long sleep) throws InterruptedException {
        Thread.sleep(sleep);
        return id;
    }

    @GetMapping("/async")
    public String async() throws ExecutionException, InterruptedException {
        // Blocks on the future so the reply carries the worker thread's name.
        return asyncService.threadName().get();
    }

    public static class Item {

        private Long id;

        /**
         * Checked for JSON bodies and for form binding, and reported under the field name.
         */
        @NotBlank
        private String name;

        private LocalDateTime time;

        public Item() {
        }

        public Item(Long id, String name, LocalDateTime time) {
            this.id = id;
            this.name = name;
            this.time = time;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public LocalDateTime getTime() {
            return time;
        }

        public void setTime(LocalDateTime time) {
            this.time = time;
        }
    }

}
