/*
 * Exercises the example application end to end, mostly through MockMvc. For concurrency and
 * transactions, it calls the controller bean directly. Lock tests take Redis locks through the
 * injected RedissonClient to force the refused path, then check that keys are released afterwards.
 */
package com.github.melrevia.example;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    /**
     * Common prefix of refusals. The idempotent reply adds a full-width '！' and the lock reply
     * does not, so checks either append it or match by prefix.
     */
    private static final String REFUSED = "当前有正在处理中的请求，请稍后重试";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private ExampleController controller;

    /**
     * Fills url placeholders from vars with URI encoding, so values like '<script>' or a single
     * space arrive intact.
     */
    private ResultActions call(String url, Object... vars) throws Exception {
        return mockMvc.perform(get(url, vars));
    }

    /**
     * Fires task eight times at once and returns how many calls completed. Each failure must carry
     * the refusal message or the assertion fails.
     */
    private int succeededOfEightTogether(Callable<String> task) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<String>> calls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            calls.add(pool.submit(() -> {
                start.await();
                return task.call();
            }));
        }
        start.countDown();
        int succeeded = 0;
        for (Future<String> call : calls) {
            try {
                call.get();
                succeeded++;
            } catch (ExecutionException e) {
                assertThat(e.getCause()).hasMessageStartingWith(REFUSED);
            }
        }
        pool.shutdown();
        return succeeded;
    }

    @Test
    void wrapsObjectsAndPassesTheRestAsTheyAre() throws Exception {
        // Plain objects come wrapped as code/message/data, while the String and Integer results
        // pass through unchanged.
        call("/item").andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.message").value("请求成功"))
                .andExpect(jsonPath("$.data.name").value("item"));
        call("/echo?text=hello").andExpect(content().string("hello"));
        call("/count").andExpect(content().string("42"));
        // A ResponseResultVO from the controller is sent as is, not wrapped again.
        call("/failed").andExpect(content().json("{\"code\":0,\"data\":\"built\"}"));
        // Strict match: unwrapped output still writes the id as a string and keeps the null time.
        call("/raw").andExpect(content().json("{\"id\":\"1\",\"name\":\"raw\",\"time\":null}", true));
    }

    @Test
    void validationErrorsComeBackAsBadRequest() throws Exception {
        ResultActions[] replies = {
                mockMvc.perform(post("/item").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\"}")),
                call("/echo?text="),
                call("/form?name=")};
        String[] fields = {"name", "echo.text", "name"};
        for (int i = 0; i < replies.length; i++) {
            replies[i].andExpect(jsonPath("$.code").value(400))
                    .andExpect(jsonPath("$.message").value("参数错误"))
                    .andExpect(jsonPath("$.error").value("[{\"field\":\"" + fields[i] + "\",\"message\":\"must not be blank\"}]"));
        }
    }

    @Test
    void exceptionsComeBackAsErrorReplies() throws Exception {
        call("/illegal").andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.error").value("name is wrong"));
        // Same exception type and code, but only the first message is passed through; 'boom' is
        // replaced by the generic text.
        call("/error?message=库存不足").andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.error").value("库存不足"));
        call("/error?message=boom").andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.error").value("操作失败！请稍后重试或联系管理员"));
    }

    @Test
    void longsAreStringsAndDatesFormatted() throws Exception {
        // The 19-digit id exceeds 2^53, so it is expected as a string that JavaScript can hold
        // exactly.
        call("/item").andExpect(jsonPath("$.data.id").value("1234567890123456789"))
                .andExpect(jsonPath("$.data.time").value("2026-01-02 03:04:05"));
    }

    @Test
    void requestParametersAreHtmlEscaped() throws Exception {
        // The controller receives the literal <script>, which the filter has escaped by the time
        // it is read.
        call("/echo?text={text}", "<script>").andExpect(content().string("&lt;script&gt;"));
    }

    @Test
    void mdcHoldsRequestDataOnlyDuringTheRequest() throws Exception {
        // The controller returns its MDC copy, which shows the 32-character upper-case hex trace
        // id, the URI and the app entry set during the request.
        call("/mdc").andExpect(jsonPath("$.data['req.traceId']").value(matchesPattern("[0-9A-F]{32}")))
                .andExpect(jsonPath("$.data['req.requestURI']").value("/mdc"))
                .andExpect(jsonPath("$.data.app").value("example"));
        // MockMvc runs the request on this thread, so an empty MDC here proves the entries were
        // removed afterwards.
        assertThat(MDC.get("req.traceId")).isNull();
        assertThat(MDC.get("req.requestURI")).isNull();
        assertThat(MDC.get("app")).isNull();
    }

    @Test
    void controllerCallsAreLogged(CapturedOutput output) throws Exception {
        call("/echo?text=logme");
        call("/logged");
        // echo lacks @EnableReturnLog, so only its arguments are logged; logged() also logs its
        // return.
        assertThat(output).contains("Intercepted method 'ExampleController.echo(..)' args '[\"logme\"]'")
                .contains("Intercepted method 'ExampleController.logged()' args '[]' return '\"returned-value\"'");
    }

    @Test
    void idempotentCallIsRefusedWhileItsKeyIsLocked() throws Exception {
        // This is the key the @Idempotent expression builds for id 7, held here so the request
        // finds it taken.
        RLock lock = redissonClient.getLock("idempotent:7");
        lock.lock(5, TimeUnit.SECONDS);
        try {
            call("/idempotent/7").andExpect(jsonPath("$.error").value(REFUSED + "！"));
        } finally {
            lock.unlock();
        }
        call("/idempotent/7").andExpect(content().string("7"));
        assertThat(lock.isLocked()).isFalse();
        // An expiry of 100 ms, shorter than the 300 ms sleep, must still let the call finish.
        call("/idempotent/8?millis=100&sleep=300").andExpect(content().string("8"));
    }

    @Test
    void concurrentCallsWithOneKeyRunOnce() throws Exception {
        // Direct calls still pass through the bean's proxy. The 300 ms sleep keeps the winner
        // holding the key while the other seven are refused.
        assertThat(succeededOfEightTogether(() -> controller.idempotent("9", 5000, 300))).isEqualTo(1);
        assertThat(succeededOfEightTogether(() -> controller.lock("order-9", 300))).isEqualTo(1);
    }

    @Test
    void distributedLockRefusesHeldAndBlankKeys() throws Exception {
        RLock lock = redissonClient.getLock("order-7");
        lock.lock(5, TimeUnit.SECONDS);
        try {
            call("/lock/order-7").andExpect(jsonPath("$.error").value(REFUSED));
        } finally {
            lock.unlock();
        }
        // A blank key gets 400 with a message naming the lockKey attribute.
        call("/lock/{id}", " ").andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.error").value("@DistributedLock 'lockKey' is null"));
    }

    @Test
    void distributedLockIsReleasedAfterCommit() throws Exception {
        // Marks a transaction active on this thread, so the lock's release waits for afterCommit
        // callbacks.
        TransactionSynchronizationManager.initSynchronization();
        TransactionSynchronizationManager.setActualTransactionActive(true);
        try {
            assertThat(controller.lock("order-tx", 0)).isEqualTo("order-tx");
            assertThat(redissonClient.getLock("order-tx").isLocked()).isTrue();
            // Firing the registered afterCommit callbacks as a commit would must free the lock.
            TransactionSynchronizationManager.getSynchronizations().forEach(TransactionSynchronization::afterCommit);
            assertThat(redissonClient.getLock("order-tx").isLocked()).isFalse();
        } finally {
            // Resets thread-local transaction state so later tests on this thread see no
            // transaction.
            TransactionSynchronizationManager.setActualTransactionActive(false);
            TransactionSynchronizationManager.clearSynchronization();
        }
    }

    @Test
    void asyncMethodsRunOnTheLibraryExecutor() throws Exception {
        // The returned thread name shows the @Async call ran on threads named AsyncExecutor-.
        call("/async").andExpect(content().string(startsWith("AsyncExecutor-")));
    }

}
