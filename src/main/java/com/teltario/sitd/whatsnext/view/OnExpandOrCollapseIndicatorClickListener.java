/*
 * Receives clicks on a group's expand or collapse indicator with its position.
 */
package com.teltario.sitd.whatsnext.view;

public interface OnExpandOrCollapseIndicatorClickListener {
    public void onCollapseIndicatorClicked(int currentGroupPos);
    public void onExpandIndicatorClicked(int currentGroupPos);

}
