/*
 * A no-argument callback that returns an Object, letting work be deferred until it is called.
 */
package com.brivovio.dalevida.interfaces;

public interface Closure {
    public Object call();
}
