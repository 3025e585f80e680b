package com.dorvobex.vf.interfaces;

/**
 * for all vessel finder callback functions
 */
public interface VFCallback {

    /**
     * Contract for vessel finder callbacks.
     */
    void call();

    void newStatus(String v);

}
