// Stand-in for the kotlin-android-extensions output for layout activity_mock_server (the plugin does
// not run in this build): the views MockServerActivity reads, looked up in the activity.
package kotlinx.android.synthetic.main.activity_mock_server

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.aldenor.android.bach.debug.R

/**
 * Each read calls findViewById again, uncached, unlike the plugin's view cache.
 */
val Activity.mRV: RecyclerView get() = findViewById<RecyclerView>(R.id.mRV)!!
val Activity.etKey: EditText get() = findViewById<EditText>(R.id.etKey)!!
val Activity.ivBack: View get() = findViewById<View>(R.id.ivBack)!!
val Activity.etSave: View get() = findViewById<View>(R.id.etSave)!!
val Activity.etSearchBox: EditText get() = findViewById<EditText>(R.id.etSearchBox)!!
