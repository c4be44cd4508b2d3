// The minified appcompat name the code uses: b = AppCompatActivity.
package android.support.v7.app

typealias b = AppCompatActivity
