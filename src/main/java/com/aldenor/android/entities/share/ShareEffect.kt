/*
 * Share effect made of a numeric type, a name and a StaticResource that may be null.
 */
package com.aldenor.android.entities.share

import com.aldenor.android.common.preload.StaticResource

class ShareEffect(
  val effectType :Int,
  val effectName :String,
  val staticResource: StaticResource?
)
