/*
 * Marker interface with no members, bounding the view type of MVP presenters.
 */
package com.aldenor.android.common.arch

@Deprecated(message = "mvp is old framework, please  use mvvm")
interface MvpView
