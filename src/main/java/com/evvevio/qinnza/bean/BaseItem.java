/*
 * Abstract base for items that convert themselves to and from org.json objects.
 */
package com.evvevio.qinnza.bean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseItem {

    public abstract void fromJson(JSONObject jsonObject);

    public abstract JSONObject toJson() throws JSONException;
}
