/*
 * Holds the Android Context that each service receives when it is built, and lets it be read or
 * replaced.
 */
package com.evvevio.qinnza.service;

import android.content.Context;

public class BaseService {
    private Context mContext;

    public Context getContext() {
        return this.mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public BaseService(Context context) {
        this.mContext = context;
    }
}
