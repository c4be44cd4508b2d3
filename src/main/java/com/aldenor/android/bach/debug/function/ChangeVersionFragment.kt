/*
 * Shows the fragment_change_version layout and nothing else; FunctionFragment reaches it through
 * the navigation action for setting type 6.
 */
package com.aldenor.android.bach.debug.function

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.aldenor.android.bach.debug.R

class ChangeVersionFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false returns the view unattached, leaving the fragment manager to add it to the
        // container.
        return inflater.inflate(R.layout.fragment_change_version, container, false)
    }
}
