/*
 * Empty ViewModel that FunctionFragment obtains in onActivityCreated.
 */
package com.aldenor.android.bach.debug.function

import android.arch.lifecycle.ViewModel

class FunctionViewModel : ViewModel() {

}
