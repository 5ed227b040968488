/*
 * Contract for a view that can show or hide a loading indicator on request.
 */
package com.syvelor.vue.core.app;

public interface LoadingView {

   void showLoading(boolean show);
}
