/*
 * Grid adapter over a list of CollectBean that shows each design's name and cover, plus a check
 * mark for chosen items. During a drag, reorder moves an item in the list and hides the cell at
 * its new position unless showDropItem(true) was called. It then passes the reordered list to a
 * listener so another adapter can mirror the move.
 */
package com.evvevio.qinnza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.CollectBean;

import java.util.ArrayList;
import java.util.List;

public class DragReorderAdapter extends BaseAdapter {
	private ArrayList<CollectBean> list;
	private LayoutInflater mInflater;
	/**
	 * Position drawn invisible during a drag; -1 matches no position.
	 */
	private int mHidePosition = -1;
	private Context context;
	private boolean isChanged = true;
	private boolean showItem = false;
	/**
	 * Holds values compared with item.getId() in getView, and duplicates are allowed.
	 * setChooseTag(-1) empties it.
	 */
	public List<Integer> chooseList = new ArrayList<Integer>();

	public DragReorderAdapter(Context context, ArrayList<CollectBean> list) {
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setChooseTag(int pos) {
		if(pos==-1){
			chooseList.clear();
		}else{
			chooseList.add(pos);
		}
		notifyDataSetChanged();
	}

	/**
	 * List.remove(int) removes the entry at index pos, not the entry whose value equals pos.
	 */
	public void removeChoose(int pos) {
		chooseList.remove(pos);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.grid_item, parent, false);
		TextView text = (TextView) view.findViewById(R.id.grid_text);
		ImageView img = (ImageView) view.findViewById(R.id.grid_img);
		ImageView grid_choose = (ImageView) view.findViewById(R.id.grid_choose);
		CollectBean item = list.get(position);
		text.setText(""+item.getDesign().getName());
		boolean isSet=false;
		// Every match sets the mark visible, and isSet records whether any matched so unmatched
		// cells are hidden.
		for(int i=0;i<chooseList.size();i++){
			if(chooseList.get(i).intValue()==item.getId()){
				grid_choose.setVisibility(View.VISIBLE);
				isSet =true;
			}
		}
		if(!isSet){
			grid_choose.setVisibility(View.GONE);
		}
		Glide.with(context).load(item.getDesign().getCover_url())
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.error(R.drawable.ic_launcher).into(img);
		// isChanged is never set false here, so in effect only the hidden position and the
		// showItem flag decide this.
		if (isChanged && (position == mHidePosition&&!showItem)) {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	public void showDropItem(boolean showItem) {
		this.showItem = showItem;
		notifyDataSetChanged();
	}

	public void setHidePosition(int position) {
		mHidePosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Example: [A,B,C,D] with start 1 and end 3 adds B at index 4 and removes index 1, giving
	 * [A,C,D,B]. Start 3 and end 1 adds D at index 1 and removes index 4, giving [A,D,B,C]. Equal
	 * positions leave the list unchanged.
	 */
	public void reorder(int startPosition, int endPosition) {
		mHidePosition = endPosition;
		CollectBean item = list.get(startPosition);

		if (startPosition < endPosition) {
			list.add(endPosition + 1, item);
			list.remove(startPosition);
		} else {
			list.add(endPosition, item);
			list.remove(startPosition + 1);
		}

		isChanged = true;

		// The listener receives the already reordered list along with the original start and end
		// indices.
		if (listener != null)
			listener.exchangeOtherAdapter(list, startPosition, endPosition);

		notifyDataSetChanged();
	}

	private changeListener listener;

	public void setListener(changeListener listener) {
		this.listener = listener;
	}

	public static interface changeListener {

		public void exchangeOtherAdapter(ArrayList<CollectBean> list,
				int startPosition, int endPosition);

	}
}
