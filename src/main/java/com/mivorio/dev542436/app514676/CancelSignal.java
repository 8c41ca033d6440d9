/*
 * A one-way flag: once cancel() is called, isCancelled() stays true, and volatile makes that
 * visible across threads.
 */
package com.mivorio.dev542436.app514676;

public class CancelSignal implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
