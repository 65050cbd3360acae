/*
 * Collects, depth-first, every descendant of a view group whose tag equals a given string; a
 * match's matching descendants come before it in the list, and the root itself is never tested.
 */
package com.teltario.sitd.whatsnext.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewUtility {

    /**
     * Every view under root, at any depth, whose tag equals the given tag.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            if (tag.equals(child.getTag())) {
                views.add(child);
            }
        }
        return views;
    }
}
