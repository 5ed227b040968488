/*
 * Declares the two calls, start and reset, that a controllable component must provide.
 */
package com.syvelor.vue.ui;

public interface Controllable {
    void start();
    void reset();
}
