package com.obderio.agropiesetgrcomanda.Request;

/**
 * Lets one thread wait until another signals. A signal given before the wait is kept.
 */
public class ThreadEvent {
    private boolean signalled = false;

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    public synchronized void await() throws InterruptedException {
        while (!signalled) {
            wait();
        }
    }
}
