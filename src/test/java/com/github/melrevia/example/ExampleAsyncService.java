/*
 * Service whose @Async method completes with the name of the thread that ran it, which shows which
 * executor served the call.
 */
package com.github.melrevia.example;

import java.util.concurrent.CompletableFuture;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ExampleAsyncService {

    @Async
    public CompletableFuture<String> threadName() {
        return CompletableFuture.completedFuture(Thread.currentThread().getName());
    }

}
