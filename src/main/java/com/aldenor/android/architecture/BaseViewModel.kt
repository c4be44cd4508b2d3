/*
 * A base ViewModel that disposes its shared disposables holder in onCleared, before it calls
 * super.onCleared.
 */
package com.aldenor.android.architecture

import android.arch.lifecycle.ViewModel
import io.reactivex.disposables.a

open class BaseViewModel : ViewModel() {

  @PublishedApi
  internal val disposables = a()

  override fun onCleared() {
    disposables.dispose()
    super.onCleared()
  }
}
