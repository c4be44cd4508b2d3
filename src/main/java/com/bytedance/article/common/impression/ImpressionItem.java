/*
 * Describes one trackable item: its id, its type, its reporting thresholds and extra JSON merged
 * into reports.
 */
package com.bytedance.article.common.impression;

import org.json.JSONException;
import org.json.JSONObject;

public interface ImpressionItem {

    String getId();

    int getType();

    long getMinDuration();

    float getVisibleRatio();

    long getDelay();

    JSONObject getExtra() throws JSONException;

}
