/*
 * Records a promise's outcome so a test can wait for code that settles it on another thread. The
 * first resolve or reject wins and counts the latch down, and later calls change nothing. await
 * waits up to 10 s and throws AssertionError if nothing settled. After a resolve, code stays null,
 * so tests assert a null code for success.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A JavaScript caller's promise: keeps the first answer and lets the test wait for it. */
class TestPromise implements Promise {
    final CountDownLatch settled = new CountDownLatch(1);
    Object value;
    String code;
    String message;

    @Override
    public synchronized void resolve(Object value) {
        // Checking the count inside the synchronized method keeps a second answer from overwriting
        // the first.
        if (settled.getCount() > 0) {
            this.value = value;
            settled.countDown();
        }
    }

    @Override
    public void reject(String code) {
        // A reject without a message leaves message null.
        reject(code, null);
    }

    @Override
    public synchronized void reject(String code, String message) {
        if (settled.getCount() > 0) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }
    }

    boolean isSettled() {
        return settled.getCount() == 0;
    }

    TestPromise await() throws InterruptedException {
        if (!settled.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("promise not settled");
        }
        return this;
    }
}
