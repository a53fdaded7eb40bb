package com.evvevio.qinnza.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evvevio.qinnza.adapter.DragReorderAdapter;
import com.evvevio.qinnza.service.DragReorderListener;

/**
 * A grid whose items are reordered by a long press and a drag. A tap on the child view whose id is
 * given to setDragReorderListener is an edit action rather than an item click. While dragging,
 * each move onto another cell reports a reorder from the dragged item's current cell to that one.
 */
public class DragReorderGridView extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private int editViewId;
    private DragReorderListener listener;
    private CallBack callBack;
    /**
     * Cell of the dragged item, or INVALID_POSITION when no drag is running.
     */
    private int dragPosition = INVALID_POSITION;
    private int downX, downY;

    public DragReorderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void setDragReorderListener(int editViewId, DragReorderListener listener) {
        this.editViewId = editViewId;
        this.listener = listener;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null)
            return;
        View edit = view.findViewById(editViewId);
        Rect rect = new Rect();
        if (edit != null && edit.isShown() && view.getParent() == this) {
            rect.set(0, 0, edit.getWidth(), edit.getHeight());
            offsetDescendantRectToMyCoords(edit, rect);
        }
        if (rect.contains(downX, downY)) {
            listener.onEditAction(position);
        } else {
            listener.onItemClicked(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null)
            return false;
        listener.onItemLongClicked(position);
        if (callBack != null) {
            callBack.GridLongClickPosition(position);
            callBack.CanPull(false);
        }
        dragPosition = position;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position != INVALID_POSITION && position != dragPosition) {
                        listener.onReorder(dragPosition, position);
                        dragPosition = position;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    dragPosition = INVALID_POSITION;
                    // DragReorderAdapter.reorder hides the moved item; show it again once dropped.
                    if (getAdapter() instanceof DragReorderAdapter)
                        ((DragReorderAdapter) getAdapter()).setHidePosition(-1);
                    listener.onDragEnded();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface CallBack {
        void CanPull(boolean can);

        void GridLongClickPosition(int position);
    }
}
