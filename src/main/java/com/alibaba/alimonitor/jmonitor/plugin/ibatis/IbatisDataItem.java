/*
 * Collects running statistics for one statement id. A caller calls incrementRunningCount before
 * the statement runs, then calls handleAfter with the System.nanoTime value taken at the start.
 * handleAfter moves the call from running to completed, adds the elapsed time, and on failure
 * counts the error and keeps its message. Every counter is atomic, so concurrent calls can share
 * one item without locks. Each getter reads its own counter on its own.
 */
package com.alibaba.alimonitor.jmonitor.plugin.ibatis;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class IbatisDataItem {

    private final String        id;

    private final String        resource;

    private final AtomicInteger runningCount = new AtomicInteger();

    private final AtomicLong    count        = new AtomicLong();

    private final AtomicLong    errorCount   = new AtomicLong();

    private final AtomicLong    totalNano    = new AtomicLong();

    private volatile String     errorMsg;

    public IbatisDataItem(String id, String resource) {

        this.id = id;
        this.resource = resource;

    }

    public void incrementRunningCount() {

        runningCount.incrementAndGet();
    }

    /**
     * runningCount returns to zero only when every handleAfter call follows its own
     * incrementRunningCount.
     */
    public void handleAfter(long startNano, boolean error, String errorMsg) {

        final long nano = System.nanoTime() - startNano;

        runningCount.decrementAndGet();
        count.incrementAndGet();
        totalNano.addAndGet(nano);

        if (error) {
            errorCount.incrementAndGet();
            // Only the latest error message is kept, and it replaces any earlier one. The field is
            // volatile, so readers see the newest message.
            this.errorMsg = errorMsg;
        }
    }

    public String getId() {
        return id;
    }

    public String getResource() {
        return resource;
    }

    public int getRunningCount() {
        return runningCount.get();
    }

    public long getCount() {
        return count.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    public long getTotalNano() {
        return totalNano.get();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
