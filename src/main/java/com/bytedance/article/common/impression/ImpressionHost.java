/*
 * A view that takes a bound ImpressionState and a refresh signal.
 */
package com.bytedance.article.common.impression;

public interface ImpressionHost {

    void bindImpressionState(ImpressionState state);

    void refreshImpression();
}
