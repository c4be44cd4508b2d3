/*
 * Carries only the new user's id, which stays zero until the answer fills it.
 */
package com.aldenor.android.net.user

import com.aldenor.android.common.net.BaseResponse

/** POST /anote/v1/sign_up: the id of the user made for the uid. */
class SignUpResponse : BaseResponse() {
    var createdUserId: Long = 0
}
