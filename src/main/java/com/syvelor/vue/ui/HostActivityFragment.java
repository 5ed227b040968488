package com.syvelor.vue.ui;

/**
 * BaseActivity whose native porch and fragment transitions do nothing.
 */
public abstract class HostActivityFragment extends BaseActivity {

    /**
     * Calling this shows nothing, and transitionToFragment changes no fragment.
     */
    @Override
    protected void showNativePorch() {
    }

    @Override
    public void transitionToFragment(String fragment) {
    }
}
