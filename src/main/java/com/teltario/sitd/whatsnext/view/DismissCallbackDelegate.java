/*
 * Forwards swipe-to-dismiss callbacks to the expandable list's adapter when that adapter
 * implements DismissCallbacks, and ignores them otherwise.
 */
package com.teltario.sitd.whatsnext.view;

import android.widget.ExpandableListView;

import com.teltario.sitd.pkgevent.Dismissable;
import com.teltario.sitd.whatsnext.service.AnalyticsService;

public class DismissCallbackDelegate implements
		SwipeDismissListViewTouchListener.DismissCallbacks {

    @Override
    public void onDismiss(ExpandableListView listView,
			Dismissable selectDismissable) {
		if (listView.getExpandableListAdapter() != null
				&& listView.getExpandableListAdapter() instanceof SwipeDismissListViewTouchListener.DismissCallbacks) {
			((SwipeDismissListViewTouchListener.DismissCallbacks) listView.getExpandableListAdapter())
					.onDismiss(listView, selectDismissable);
			// A swipe is counted only when the adapter handled the dismissal.
			AnalyticsService.recordSwipeCount(listView.getContext());
		}

	}

    @Override
    public Dismissable canDismiss(ExpandableListView listView,
			int reversedPosition) {
		// Returns the adapter's Dismissable for the row, or null when no adapter handles
		// dismissal.
		if (listView.getExpandableListAdapter() != null
				&& listView.getExpandableListAdapter() instanceof SwipeDismissListViewTouchListener.DismissCallbacks)
			return ((SwipeDismissListViewTouchListener.DismissCallbacks) listView.getExpandableListAdapter())
					.canDismiss(listView, reversedPosition);
		else
			return null;

	}
}
