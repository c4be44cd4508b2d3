/*
 * Fetches recommended tags from UserRepository and publishes them through a loading flag, a tag
 * list and an error code. loadTags sets loading to true, and the request callback clears it before
 * posting either the tags or the error.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.User

class TagViewModel : ViewModel() {
    private val repository = UserRepository()
    val tagsLiveData = MutableLiveData<List<User.Tag>>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<ErrorCode>()

    fun loadTags() {
        loadingLiveData.value = true

        repository.getRecommendTags().addObserver(object : RequestObserver<List<User.Tag>>() {
            override fun onResult(responce: List<User.Tag>?, message: ErrorCode) {
                loadingLiveData.value = false

                // Only an ok code with a non-null list updates the tags. An ok code with null
                // keeps the old tags and posts no error.
                if (message == ErrorCode.getOk()) {
                    responce?.let {
                        tagsLiveData.value = responce
                    }
                } else {
                    errorLiveData.value = message
                }
            }
        })
    }
}
