/*
 * Wraps a string action for later execution and holds its target only weakly, so a queued runnable
 * does not keep the target alive; after destroy clears the reference, run does nothing.
 */
package com.syvelor.vue.webview;

import java.lang.ref.WeakReference;

public class ActionRunnable implements Runnable {

    private WeakReference<Actionable> mActionable;
    private String mAction;

    public ActionRunnable(Actionable actionable, String action) {
        mActionable = new WeakReference<Actionable>(actionable);
        mAction = action;
    }

    public void destroy() {
        mActionable.clear();
    }

    @Override
    public void run() {
        Actionable actionable = mActionable.get();
        if (actionable != null) {
            actionable.run(mAction);
        }
    }

    public interface Actionable {
        void run(String action);
    }
}
