package com.mivorio.dev230101.app214423;

/**
 * Holds a task that is meant to run later, such as the blink of the time label.
 */
public class DelayedRunner {
    /**
     * Final, so the task cannot be swapped once the runner is made.
     */
    final Runnable runnable;

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }
}
