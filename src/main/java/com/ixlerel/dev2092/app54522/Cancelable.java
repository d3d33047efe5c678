/*
 * Cooperative cancellation: cancel() raises a flag that the running work checks through
 * isCancelled() to stop itself.
 */
package com.ixlerel.dev2092.app54522;

public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
