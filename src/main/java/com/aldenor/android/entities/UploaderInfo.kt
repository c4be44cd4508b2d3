/*
 * Carries the token, tos and video hosts, user name and key for a video upload. Every field is
 * read-only and starts empty.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

/**
 * 上传视频需要的必要参数
 */
class UploaderInfo : BaseInfo {

    val token: String = ""            //视频上传的token

    val tosHost: String = ""          //视频上传的tosHost

    val videoHost: String = ""        //视频上传的videoHost

    val userName: String = ""

    val userKey: String = ""

    override fun getInfoId(): String {
        return super.getInfoId()
    }
}
