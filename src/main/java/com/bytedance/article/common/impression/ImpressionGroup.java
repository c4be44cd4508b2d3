/*
 * Keys one reported batch of impressions by its group id.
 */
package com.bytedance.article.common.impression;

public interface ImpressionGroup {

    String getGroupId();
}
