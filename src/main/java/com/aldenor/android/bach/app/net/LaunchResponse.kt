/*
 * Models the launch call's response as three nested profiles: user, test info and app switches.
 * Every field starts with a default value (zero, one, false, an empty string, an empty list or a
 * fresh nested object), so any field the payload leaves out keeps that default.
 */
package com.aldenor.android.bach.app.net

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.net.NetResponse
import java.util.ArrayList

class LaunchResponse : BaseInfo, NetResponse {
    var user_profile = Profile()
    var ab_profile = TestInfo()
    var app_profile = AppProfile()

    class Profile : BaseInfo {
        var msg_unread: Int = 0
        val locality = Locality()
        val permissions = ArrayList<String>()

        var is_boosted = ""

        var setting_pop_comment = 1

        var show_song_comment = 1
    }

    class Locality : BaseInfo {
        var region: Region = Region()
        var province = Province()
        var city = City()
    }

    class Region : BaseInfo {
        var name: String = ""
        var iso_code: String = ""
    }

    class Province : BaseInfo {
        var name: String = ""
        var iso_code: String = ""
    }

    class City : BaseInfo {
        var name: String = ""
    }

    class TestInfo : BaseInfo {
        var flight_name: String = ""
        var version_name: String = ""
        var parameters: String = ""
    }

    class AppProfile : BaseInfo {
        var switch_off_immersive = false
        var switch_off_notification = false
        var switch_off_song_tab_immersive = false
    }

    /**
     * Fixed at true, so this response always counts as successful whatever its content.
     */
    override val isSuccess: Boolean get() = true
}
