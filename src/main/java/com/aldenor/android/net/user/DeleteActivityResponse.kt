/*
 * Adds no fields, so the outcome is only what BaseResponse carries.
 */
package com.aldenor.android.net.user

import com.aldenor.android.common.net.BaseResponse

class DeleteActivityResponse : BaseResponse()
