/*
 * Callbacks a reorderable list reports: long presses, drag end, taps, edits and moves.
 */
package com.evvevio.qinnza.service;

public interface DragReorderListener {
	  void onItemLongClicked(int position);
	  void onDragEnded();
	  void onItemClicked(int position);
	void onEditAction(int position);
	void onReorder(int fromPosition, int toPosition);
	}
