/*
 * Its one method carries no item, only the first-impression flag.
 */
package com.bytedance.article.common.impression;

/**
 * Told when a tracked item's impression is recorded; the flag is true for its first one.
 */
public interface ImpressionListener {

    void onImpression(boolean first);
}
