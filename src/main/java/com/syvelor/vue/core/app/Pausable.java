/*
 * Contract for an object whose pause state one call can flip.
 */
package com.syvelor.vue.core.app;

public interface Pausable {
	public void togglePause();
}
