package com.draratro.sie.commerce;

import android.app.Activity;

import com.draratro.sie.commerce.base.CommerceBase;

public class CommerceLauncher extends CommerceBase {
    public CommerceLauncher(Activity activity) {}
}
