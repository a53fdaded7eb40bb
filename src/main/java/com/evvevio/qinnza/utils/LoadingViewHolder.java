/*
 * Holds the two child views of a list row that shows either a progress spinner or a final text,
 * inflated from the loading layout. setStyle switches which of the two is visible, so callers only
 * pass one of the three STYLE values.
 */
package com.evvevio.qinnza.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevio.qinnza.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder
{
    public TextView mTextView;
    public TextView getTextView() { return mTextView; }
    public void setTextView(TextView textView) { mTextView = textView; }

    public ProgressBar mProgressBar;
    public ProgressBar getProgressBar() { return mProgressBar; }
    public void setProgressBar(ProgressBar progressBar) { mProgressBar = progressBar; }

    /**
     * Stays 0 (STYLE_NONE) until setStyle is called, and construction alone does not change either
     * view's visibility.
     */
    public int mStyle;
    public static final int STYLE_NONE = 0;
    public static final int STYLE_LOADING = 1;
    public static final int STYLE_DONE = 2;
    public int getStyle() { return mStyle; }
    /**
     * Needs both views to be non-null. A value other than the three constants is stored but leaves
     * both visibilities unchanged.
     */
    public void setStyle(int style)
    {
        mStyle = style;

        switch (style)
        {
            case STYLE_NONE:
                mProgressBar.setVisibility(View.INVISIBLE);
                mTextView.setVisibility(View.INVISIBLE);
                break;

            case STYLE_LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.INVISIBLE);
                break;

            case STYLE_DONE:
                mProgressBar.setVisibility(View.INVISIBLE);
                mTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public LoadingViewHolder(View itemView)
    {
        super(itemView);
        mTextView = (TextView) itemView.findViewById(R.id.text_view);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
    }

    public static LoadingViewHolder newInstance(LayoutInflater inflater, ViewGroup parent)
    {
        // attachToRoot is false so the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        View v = inflater.inflate(R.layout.loading, parent, false);
        return new LoadingViewHolder(v);
    }
}
