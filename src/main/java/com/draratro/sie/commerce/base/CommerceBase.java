/*
 * Base for commerce helpers, with empty activity-result and teardown hooks that subclasses
 * override.
 */
package com.draratro.sie.commerce.base;

import android.content.Intent;

public abstract class CommerceBase {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void destroy() {}
}
