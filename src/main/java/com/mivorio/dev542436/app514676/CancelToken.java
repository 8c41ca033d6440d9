/*
 * The worker polls isCancelled() between steps; any thread may call cancel().
 */
package com.mivorio.dev542436.app514676;

/** Lets a long save or load be stopped from another thread. */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
