/*
 * Its one method gets only the new visibility, not the view itself.
 */
package com.bytedance.article.common.impression;

/**
 * Told when a tracked view becomes visible or hidden; ImpressionTracker drives the state's timer
 * through it.
 */
public interface ImpressionCallback {

    void onImpression(boolean visible);
}
