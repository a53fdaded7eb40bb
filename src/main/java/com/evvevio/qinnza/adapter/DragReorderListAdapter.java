package com.evvevio.qinnza.adapter;

import android.widget.ListAdapter;

/**
 * This extension of ListAdapter allows a class to control which individual
 * items are "reorderable" (capable of being dragged to a new location)
 * and which are removable.
 */
public interface DragReorderListAdapter extends ListAdapter {
	/**
	 * Whether the item at this position may be dragged to a new place.
	 */
	boolean isReorderableItem(int position);

	/**
	 * Whether the item at this position may be removed.
	 */
	boolean isRemovableItem(int position);
}
