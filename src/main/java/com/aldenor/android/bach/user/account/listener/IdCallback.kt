/*
 * dismiss has an empty default body, and its id defaults to the empty CallRecord.
 */
package com.aldenor.android.bach.user.account.listener

import com.aldenor.android.common.CallRecord

interface IdCallback {
    fun dismiss(id: CallRecord = CallRecord.CallRecordFactory.emptyRecord()) {
    }
}
