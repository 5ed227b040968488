/*
 * Extends the Cast expanded controller screen so that it dumps its view hierarchy to standard
 * output when the options menu is created. Each view's class, ID and on-screen bounds are printed,
 * indented by depth. Every leaf view whose simple class name is AppCompatSeekBar gets a fixed
 * background colour.
 */
package com.syvelor.vue.recast;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class ExpandedControlsActivity extends ExpandedControllerActivity {

    public void recursiveLoopChildren(ViewGroup parent, int level) {

        System.out.println(parent.getClass().getSimpleName());

        // go through all children recursively
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);

            // indent by nesting level
            for (int j = 0; j < level; j++) {
                System.out.print(" ");
            }

            Rect bounds = new Rect();
            child.getGlobalVisibleRect(bounds);
            System.out.println(child.getClass().getSimpleName() + ": " + child.getId() + " : " + bounds.toString());

            if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup)child, level + 1);
            } else {
                // Matching is by simple class name string, so a subclass with another name is not
                // tinted.
                if (child.getClass().getSimpleName().equals("AppCompatSeekBar"))
                {
                    child.setBackgroundColor(Color.parseColor("#CD5C5C"));
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        ViewGroup root = findViewById(android.R.id.content);
        System.out.println(root.getClass().getSimpleName());

        int level = 0;
        recursiveLoopChildren(root, level);

        // Returning true keeps the menu shown.
        return true;
    }
}
