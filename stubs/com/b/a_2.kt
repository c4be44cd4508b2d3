// Stand-in for the push SDK's FCM channel adapter (com.b, not served; minified a_2): registered as push type 5.
// FCM is not served, so the channel has no token and receives nothing; the name is what the SDK lists.
package com.b

class a_2 {
    val name = "fcm"
}
