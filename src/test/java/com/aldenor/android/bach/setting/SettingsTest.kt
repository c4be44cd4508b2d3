/*
 * Drives SettingsActivity and the pages it leads to; each page is built from the intent the
 * previous one left on its shadow. The shared ApiServer's store rows are read and edited directly
 * to set up and check server state. Rows are found by label in the settings list, or by position
 * in the about list, after forcing a tall 1080-wide layout so that every row is attached. logIn
 * signs in an account from the server's data and waits for the current user state before settings
 * is opened.
 */
package com.aldenor.android.bach.setting

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.Running.idle
import com.aldenor.android.bach.app.Running.toastText
import com.aldenor.android.bach.app.Running.waitFor
import com.aldenor.android.bach.setting.adapter.RegionAdapter
import com.aldenor.android.bach.user.account.LoginActivity
import com.aldenor.android.bach.user.account.RegisterFragment
import com.aldenor.android.common.locale.LocaleItem
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.RouterHost
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.enums.QUALITY
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/** The settings screen as My Music's gear opens it, and the pages it leads to. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so it always returns the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = ApiServer.shared

    @Before
    fun start() = Running.freshStart(app)

    @After
    fun tidyUp() = Running.tidyUp()

    @Test
    fun theListShowsItsItemsAndKeepsTheMobileNetworkSwitches() {
        val settings = openSettings()
        // Not every row has a label view; those rows map to null and simply never match.
        val labels = rows(settings).map { it.findViewById<TextView>(R.id.label)?.text?.toString() }
        for (label in listOf(R.string.play_on_mobile_network, R.string.download_on_mobile_network, R.string.title_private_setting,
                R.string.choose_audio_quality, R.string.feed_back, R.string.clean_cache, R.string.setting_guide, R.string.setting_about)) {
            assertTrue(app.getString(label), app.getString(label) in labels)
        }
        // While logged out, the logout row is absent.
        assertFalse(app.getString(R.string.logout) in labels)
        switch(settings, R.string.play_on_mobile_network).isChecked = true
        switch(settings, R.string.download_on_mobile_network).isChecked = true
        // Finishing the activity and opening it again checks that the switches were saved, not
        // just toggled.
        settings.finish()

        val again = openSettings()
        // The saved state can be applied after the list binds, so the first switch is polled; once
        // it shows checked, the second is read directly.
        waitFor { switch(again, R.string.play_on_mobile_network).isChecked }
        assertTrue(switch(again, R.string.download_on_mobile_network).isChecked)
    }

    @Test
    fun theChosenAudioQualityReachesThePlayerAndIsKept() {
        val settings = openSettings()
        row(settings, R.string.choose_audio_quality).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // Clicks the item at QUALITY.original's ordinal, so the dialog's items follow the enum's
        // order.
        dialog.listView.performItemClick(null, QUALITY.original.ordinal, 0)
        // The row shows the new quality once the player module has taken it.
        waitFor { row(settings, R.string.choose_audio_quality).findViewById<TextView>(R.id.sub_title)!!.text == QUALITY.original.toString() }
        // The chosen quality is also kept in SettingRepository.
        assertEquals(QUALITY.original, SettingRepository(app).getQuality())
    }

    @Test
    fun privacyFlagsComeFromTheServerAndAreSavedBack() {
        logIn()
        // Sets the user's settings on the server before the privacy page loads them.
        server.store.rows("users").first { it.get("id").asString == "1001" }
            .add("settings", JsonParser.parseString("{\"show_personal_info\": true}"))
        val settings = openSettings()
        row(settings, R.string.title_private_setting).performClick()
        // The privacy page is built from the intent the settings row started.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, started(settings, PrivacyActivity::class.java)).setup().get()
        waitFor { switch(privacy, R.string.show_my_person_info).isChecked }
        switch(privacy, R.string.show_my_create_playlist).isChecked = true
        // Leaving the page is what sends the flags back to the server.
        privacy.onBackPressed()
        val saved = server.store.rows("users").first { it.get("id").asString == "1001" }.getAsJsonObject("settings")
        waitFor { saved.get("show_created_playlists")?.asBoolean == true }
        assertTrue(saved.get("show_personal_info").asBoolean)
        // show_created_vibes must be present and false, which shows that untouched flags are sent
        // as well.
        assertFalse(saved.get("show_created_vibes").asBoolean)
    }

    @Test
    fun feedbackNeedsItsTextAndIsSent() {
        // MainActivity's router listener opens what an activity without a nav host navigates to.
        var navigated = 0
        // The listener records the destination id of the last navigation.
        Navigator2.addListener(object : Navigator2.GlobalRouterListener {
            override fun onNavigate(host: RouterHost, resId: Int, bundle: Bundle?, state: SceneState?) { navigated = resId }
        })
        val settings = openSettings()
        row(settings, R.string.feed_back).performClick()
        // The row navigates through the router instead of starting an activity, so
        // FeedbackActivity is built by hand below.
        assertEquals(R.id.action_to_feedback, navigated)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, Intent(settings, FeedbackActivity::class.java)).setup().get()
        (feedback.findViewById<ViewGroup>(R.id.chooseView)!!.getChildAt(0) as RadioButton).isChecked = true
        // Submitted with a type chosen but no text: only the alert toast appears, and no server
        // row is added.
        feedback.findViewById<View>(R.id.tvSubmit)!!.performClick()
        idle()
        assertEquals(app.getString(R.string.alert_feedback_content), toastText())
        assertTrue(server.store.rows("feedback").isEmpty())

        feedback.findViewById<EditText>(R.id.etContent)!!.setText("The lyrics stop scrolling")
        feedback.findViewById<EditText>(R.id.etContact)!!.setText("mira@mail.example")
        feedback.findViewById<View>(R.id.tvSubmit)!!.performClick()
        waitFor { feedback.isFinishing }
        // Exactly one feedback row exists, and the first radio button's type is stored as "bug".
        val sent = server.store.rows("feedback").single()
        assertEquals("bug", sent.get("type").asString)
        assertEquals("The lyrics stop scrolling", sent.get("content").asString)
        assertEquals(app.getString(R.string.feedback_success), toastText())
    }

    @Test
    fun aboutShowsTheVersionAndLinksAndTheDebugRowOnlyWhenAllowed() {
        val settings = openSettings()
        row(settings, R.string.setting_about).performClick()
        val intent = started(settings, AboutActivity::class.java)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        // Each row's name text, in list order.
        val names = rows(about).map { it.findViewById<TextView>(R.id.name)!!.text.toString() }
        assertEquals(listOf(R.string.app_version, R.string.os_version, R.string.app_privacy_policy, R.string.app_service_terms,
                R.string.company_contacts).map { app.getString(it) }, names)
        // The first row's value is the app version.
        assertEquals("1.2.0", rows(about)[0].findViewById<TextView>(R.id.value)!!.text.toString())
        // The third row, the privacy policy, starts a view intent for its page.
        rows(about)[2].performClick()
        assertEquals("http://www.company.example/privacy", shadowOf(about).nextStartedActivity.dataString)

        // The server grants the "test" permission: the Debug row shows.
        AboutActivity.setDebugMode(true)
        // Reset in finally, because the flag is set on the class and would otherwise show the
        // debug row in later tests.
        try {
            val debug = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
            assertEquals(app.getString(R.string.debug_tools), rows(debug).last().findViewById<TextView>(R.id.name)!!.text.toString())
        } finally {
            AboutActivity.setDebugMode(false)
        }
    }

    @Test
    fun theRegionChosenForTheNumberComesBackWithItsDialCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
        // Sign-up shows RegisterFragment in pageContainer once the looper is idle.
        login.findViewById<View>(R.id.btnSignUpFree)!!.performClick()
        idle()
        val register = login.supportFragmentManager.findFragmentById(R.id.pageContainer) as RegisterFragment
        register.view!!.findViewById<View>(R.id.regionButton)!!.performClick()
        // The region page is started for a result from the login activity.
        val request = shadowOf(login).nextStartedActivityForResult
        val region = Robolectric.buildActivity(RegionActivity::class.java, request.intent).setup().get()
        // The first pick chooses an English entry whose type isn't 1; the second chooses GB from
        // the list then shown, which finishes the page.
        pick(region) { it.locale.language == "en" && it.type != 1 }
        pick(region) { it.locale.country == "GB" }
        assertTrue(region.isFinishing)
        val result = shadowOf(region).resultIntent
        // The result carries the chosen Locale as the "region" extra.
        assertEquals(Locale.UK, result.getSerializableExtra("region"))
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result)
        // Once the result is fed back to login, the register page shows the UK dial code.
        assertEquals("+44", register.view!!.findViewById<TextView>(R.id.region_code)!!.text.toString())
    }

    @Test
    fun clearCacheAndLogOut() {
        logIn()
        val settings = openSettings()
        waitFor { rows(settings).any { it.findViewById<TextView>(R.id.label)?.text == app.getString(R.string.logout) } }
        // A 4 KB file in the cache folder; its removal shows that the clean-cache row cleared that
        // folder.
        val stale = File(app.cacheDir, "stale").apply { writeBytes(ByteArray(4096)) }
        row(settings, R.string.clean_cache).performClick()
        waitFor { !stale.exists() && ShadowToast.getLatestToast() != null }
        row(settings, R.string.logout).performClick()
        waitFor { settings.isFinishing }
        assertFalse(AccountManager.isLoggedIn())
        // Logging out also removes the session on the server, asynchronously.
        waitFor { server.store.rows("sessions").isEmpty() }
    }

    @Test
    fun logOutLeavesNoCurrentUser() {
        logIn()
        val settings = openSettings()
        waitFor { rows(settings).any { it.findViewById<TextView>(R.id.label)?.text == app.getString(R.string.logout) } }
        row(settings, R.string.logout).performClick()
        waitFor { settings.isFinishing }
        // After logout, the user state holds a user with an empty id rather than null.
        waitFor { AccountManager.currentUserState.value?.userId == "" }
    }

    /** The account the service issued before (server data), logged in with its password. */
    private fun logIn() {
        // Signs in with the phone number and password of an account in the server's data; the
        // third argument is left empty.
        AccountManager.loginWithPhonePassword("+86 5550199", "sesame42", "")
        // Waits until the app reports being logged in and the current user state is filled.
        waitFor { AccountManager.isLoggedIn() && AccountManager.currentUserState.value != null }
    }

    /** The gear's intent. */
    private fun openSettings(): SettingsActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        // More than five rows means the list has bound its items.
        waitFor { rows(settings).size > 5 }
        return settings
    }

    /**
     * Returns the next started intent after asserting that it targets the given class.
     */
    private fun started(from: Activity, type: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    private fun rows(activity: Activity): List<View> {
        // AboutActivity uses rvInfo; every other activity here uses settings_content.
        val list = activity.findViewById<RecyclerView>(if (activity is AboutActivity) R.id.rvInfo else R.id.settings_content)!!
        // A 6000 px tall layout attaches every row, so childCount covers the whole list.
        layOut(list, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun layOut(list: RecyclerView, height: Int) {
        // Both the 1080 width and the given height are EXACTLY, so the list lays out without
        // needing a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    private fun row(activity: Activity, label: Int): View =
        rows(activity).first { it.findViewById<TextView>(R.id.label)?.text == activity.getString(label) }

    private fun switch(activity: Activity, label: Int): Switch = row(activity, label).findViewById(R.id.switchView)!!

    /** Taps the first entry of the region page's list that matches. */
    private fun pick(region: RegionActivity, match: (LocaleItem) -> Boolean) {
        // Idles first so that the region page's fragment and list are in place.
        idle()
        val page = region.supportFragmentManager.findFragmentById(R.id.container)!!
        val list = page.view!!.findViewById<RecyclerView>(R.id.regionList)!!
        // The adapter position of the first entry the predicate accepts.
        val position = (list.adapter as RegionAdapter).list.indexOfFirst(match)
        // Scrolls to that position and lays out at 1920 px, so its holder is attached before it is
        // tapped.
        list.scrollToPosition(position)
        layOut(list, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idles so the click's effects finish before the next pick or check.
        idle()
    }


}
