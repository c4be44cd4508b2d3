// Stand-in for the kotlin-android-extensions output for layout fragemtn_password (the plugin does
// not run in this build): the views PasswordFragment reads, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragemtn_password

import android.support.v4.app.Fragment
import android.widget.EditText
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * No view or a missing id throws, where the plugin gives null, and nothing is cached between
 * reads.
 */
val Fragment.tvCountDown: TextView get() = view!!.findViewById<TextView>(R.id.tvCountDown)!!
val Fragment.etInputVerificationCode: EditText get() = view!!.findViewById<EditText>(R.id.etInputVerificationCode)!!
val Fragment.etSetNewPassword: EditText get() = view!!.findViewById<EditText>(R.id.etSetNewPassword)!!
val Fragment.tvSetPasswordTitle: TextView get() = view!!.findViewById<TextView>(R.id.tvSetPasswordTitle)!!
val Fragment.tvEnterVerificationCodeHint: TextView get() = view!!.findViewById<TextView>(R.id.tvEnterVerificationCodeHint)!!
