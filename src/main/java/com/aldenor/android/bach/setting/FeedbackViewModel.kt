/*
 * Runs a feedback submit through SettingRepository and reports progress on two LiveData fields the
 * activity observes. isLoading goes true before the request and false when its result arrives, and
 * updateMessage then carries the result's ErrorCode.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver

import java.io.File

class FeedbackViewModel: ViewModel() {

    private val repository = SettingRepository(AppContextHolder.getContext())

    val isLoading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val updateMessage: MutableLiveData<ErrorCode> by lazy {
        MutableLiveData<ErrorCode>()
    }


    /**
     * Passes contact first, then type, content and images; the Boolean result is ignored and only
     * the ErrorCode is published.
     */
    fun submitFeedback(type: String, content: String, contact: String, images: ArrayList<File>) {
        isLoading.value = true
        repository.submitFeedback(contact, type, content, images).addObserver(object : RequestObserver<Boolean>() {
            override fun onResult(ret: Boolean?, message: ErrorCode) {
                isLoading.value = false
                updateMessage.value = message
            }

        })
    }

}
