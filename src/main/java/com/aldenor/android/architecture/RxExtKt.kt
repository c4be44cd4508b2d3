package com.aldenor.android.architecture

import io.reactivex.disposables.Disposable

inline fun Disposable.addToDisposables(baseViewModel: BaseViewModel) {
  baseViewModel.disposables.a(this)
}
