/*
 * Lets a Disposable hand itself to a BaseViewModel's disposables holder, which onCleared disposes.
 */
package com.aldenor.android.architecture

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.a

inline fun Disposable.addToDisposables(baseViewModel: BaseViewModel) {
  baseViewModel.disposables.a(this)
}
