/*
 * Declares the operations a drag-sortable adapter must supply: exchanging positions, adding and
 * removing items, hiding one position during a drag, and restoring all items when the drag ends.
 */
package com.evvevio.qinnza.adapter;

import android.widget.BaseAdapter;

import com.evvevio.qinnza.bean.CollectBean;

public abstract class BaseDragAdapter extends BaseAdapter {
   public abstract void exchange(int startPostion, int endPosition);
    public abstract void removeItem(CollectBean item);
    public abstract void addItem(CollectBean item);
	public abstract void hidePosition(int position);
    public abstract void removePosition(int position);
	public abstract void showAll();
    public abstract void dragEnd();
}
