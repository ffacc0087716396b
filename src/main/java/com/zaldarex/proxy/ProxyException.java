/*
 * Checked exception for proxy failures that carries a message, an underlying cause, or both.
 */
package com.zaldarex.proxy;

public class ProxyException extends Exception {
    private static final long serialVersionUID = 8563220804730395502L;

    public ProxyException(String msg) {
        super(msg);
    }

    public ProxyException(String msg, Throwable e) {
        super(msg, e);
    }

    /**
     * Throwable then uses the cause's toString as the detail message, or null if the cause is
     * null.
     */
    public ProxyException(Throwable e) {
        super(e);
    }

}
