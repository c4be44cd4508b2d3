/*
 * Each test starts a fresh app and opens About with the test permission granted. It follows
 * About's last row into the debug activity, then drives one page of the debug nav host: switches
 * and region, host choice, log view, app info and version, or the mock server. Pages are reached
 * by clicking a row matched by its label in the laid-out functions list, and page reads the nav
 * host's current child fragment after idling. Results are checked where the app reads them:
 * GlobalConfig, DebugConfig, ApiFactory, toasts, the clipboard and real SearchApi calls.
 */
package com.aldenor.android.bach.debug

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.Running.idle
import com.aldenor.android.bach.app.Running.waitFor
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.debug.function.AppInfoFragment
import com.aldenor.android.bach.debug.function.ChangeVersionFragment
import com.aldenor.android.bach.debug.function.HostSelectFragment
import com.aldenor.android.bach.debug.function.LogViewFragment
import com.aldenor.android.bach.debug.mock.MockServerActivity
import com.aldenor.android.bach.setting.AboutActivity
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.net.search.SearchApi
import com.ss.android.module.verify_applog.VerifyDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The debug menu as About's Debug row opens it (the launch config granting "test"), and its pages. */
@RunWith(RobolectricTestRunner::class)
class DebugMenuTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = Running.freshStart(app)

    @After
    fun tidyUp() {
        // Permissions are cleared so a later test starts without the test permission.
        GlobalConfig.setAppPermissions(emptyList())
        // The debug storages outlive a test's app: back to their defaults.
        DebugConfig.setDebuggable(false)
        DebugConfig.setDiscoveryV2(true)
        DebugConfig.setMockApiKey("")
        Running.tidyUp()
    }

    @Test
    fun switchesAndRegionAreSavedWhereTheAppReadsThem() {
        val debug = openDebug()
        // Setting isChecked fires the switch's listener, which saves at once, as the GlobalConfig
        // reads below show.
        switch(debug, R.string.setting_debug_switch).isChecked = true
        switch(debug, R.string.setting_discovery_switch).isChecked = false
        assertTrue(GlobalConfig.isDebuggable)
        assertFalse(GlobalConfig.isDiscoveryV2)
        row(debug, R.string.setting_region).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        assertEquals("br", GlobalConfig.ipRegion)
        // Debuggable: the region the launch config reports doesn't replace the chosen one.
        GlobalConfig.setIpRegion("id")
        assertEquals("br", GlobalConfig.ipRegion)
        debug.finish()

        // A second debug activity reads the saved values back, so the switches and the region's
        // subtitle show what was stored, not what the first screen held in memory.
        val again = openDebug()
        assertTrue(switch(again, R.string.setting_debug_switch).isChecked)
        assertFalse(switch(again, R.string.setting_discovery_switch).isChecked)
        assertEquals("Brazil", row(again, R.string.setting_region).findViewById<TextView>(R.id.sub_title)!!.text.toString())
    }

    @Test
    fun theChosenHostIsWhatApiFactoryStartsWithNextTime() {
        // The base host is restored in finally because this test changes it and the stored value
        // lasts beyond the test.
        val saved = DebugConfig.baseHost
        try {
            val debug = openDebug()
            row(debug, R.string.setting_host).performClick()
            val list = (page(debug) as HostSelectFragment).view!!.findViewById<ListView>(R.id.history)!!
            layOut(list)
            // The host is found by value, so the test doesn't depend on the history list's order.
            val position = (0 until list.count).first { list.getItemAtPosition(it) == "http://test-api.internal.example" }
            list.performItemClick(list.getChildAt(position), position, 0)
            // Picking a host sets it in ApiFactory at once and adds it to DebugConfig's host list.
            assertEquals("http://test-api.internal.example", ApiFactory.baseHost)
            assertTrue("http://test-api.internal.example" in DebugConfig.debugHosts)
            debug.finish()
            // The reopened host row's subtitle shows the host's label, Test, rather than its
            // address.
            assertEquals("Test", row(openDebug(), R.string.setting_host).findViewById<TextView>(R.id.sub_title)!!.text.toString())
        } finally {
            DebugConfig.baseHost = saved
        }
    }

    @Test
    fun logViewSavesTheEventsHostAndOpensTheVerifyDialogForTheSavedUser() {
        val debug = openDebug()
        row(debug, R.string.setting_logview).performClick()
        val view = (page(debug) as LogViewFragment).view!!
        view.findViewById<EditText>(R.id.etLogView)!!.setText("log.qa.example:10304")
        view.findViewById<View>(R.id.bnSaveIp)!!.performClick()
        assertEquals("IP SAVED", ShadowToast.getTextOfLatestToast())
        // The value is stored as typed, host and port together.
        assertEquals("log.qa.example:10304", DebugConfig.logAppServerHost)

        // The first tap opens the dialog for a user name. After the name is confirmed and the
        // dialog dismissed, a second tap finds the saved name, toasts it and shows it in the new
        // dialog.
        view.findViewById<View>(R.id.btnDataLogVerify)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as VerifyDialog
        dialog.findViewById<EditText>(R.id.nameEdit)!!.setText("mira")
        dialog.findViewById<View>(R.id.nameConfirm)!!.performClick()
        dialog.dismiss()
        view.findViewById<View>(R.id.btnDataLogVerify)!!.performClick()
        assertEquals("DataLog verify已启动，用户名 mira", ShadowToast.getTextOfLatestToast())
        assertEquals("mira", (ShadowDialog.getLatestDialog() as VerifyDialog).findViewById<TextView>(R.id.nameText)!!.text.toString())
    }

    @Test
    fun appInfoListsTheIdsAndCopiesOneOnLongPress() {
        val debug = openDebug()
        row(debug, R.string.setting_about_info).performClick()
        val list = (page(debug) as AppInfoFragment).view!!.findViewById<ListView>(R.id.infosView)!!
        layOut(list)
        // Each item is a key-value Pair; the first three keys are checked in order, and the
        // package key's index picks its row.
        val keys = (0 until list.count).map { (list.getItemAtPosition(it) as Pair<*, *>).first }
        assertEquals(listOf("uid", "device_id", "AndroidId"), keys.take(3))
        // getChildAt with an item index relies on the list showing from its first item, which the
        // fixed layout gives.
        val value = list.getChildAt(keys.indexOf("package")).findViewById<TextView>(R.id.host)!!
        assertEquals(app.packageName, value.text.toString())
        // A long press on the value copies it to the clipboard and confirms with a toast.
        value.performLongClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(app.packageName, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Value in your Clipboard", ShadowToast.getTextOfLatestToast())

        debug.finish()
        // The version row is read on a fresh debug activity because the first one has the app info
        // page on top.
        val again = openDebug()
        row(again, R.string.setting_version).performClick()
        assertTrue(page(again) is ChangeVersionFragment)
    }

    @Test
    fun enabledMockApisAreAnsweredByTheMockServerUnderTheSavedKey() {
        val debug = openDebug()
        row(debug, R.string.mock_server).performClick()
        // The mock server screen is built from the intent the row's click started, as Android
        // would start it.
        val first = mockServer(debug)
        first.findViewById<EditText>(R.id.etKey)!!.setText("qa-demo")
        first.findViewById<View>(R.id.etSave)!!.performClick()
        // Saving the key closes the screen, so a second screen is opened below to read the rows
        // back.
        assertTrue(first.isFinishing)

        row(debug, R.string.mock_server).performClick()
        val mock = mockServer(debug)
        // The two mock API rows arrive after a load, so their count is awaited before paths are
        // read.
        waitFor { mockRows(mock).size == 2 }
        assertEquals(listOf("/anote/v1/hot_search", "/anote/v1/notification/unread"), mockRows(mock).map { path(it) })
        // With hot_search switched on, the real SearchApi call is answered by the mock, whose hot
        // words are Mock Tide and Mock Rain.
        mockRows(mock).first { path(it) == "/anote/v1/hot_search" }.findViewById<Switch>(R.id.switchView)!!.isChecked = true
        assertEquals(listOf("Mock Tide", "Mock Rain"), hotWords())

        // The search box filters rows by path regardless of case, so UNREAD leaves only the
        // notification path.
        mock.findViewById<EditText>(R.id.etSearchBox)!!.setText("UNREAD")
        assertEquals(listOf("/anote/v1/notification/unread"), mockRows(mock).map { path(it) })
        // Clearing the box brings both rows back; once the switch is off, the hot words come from
        // the regular server again, and its first three are checked.
        mock.findViewById<EditText>(R.id.etSearchBox)!!.setText("")
        mockRows(mock).first { path(it) == "/anote/v1/hot_search" }.findViewById<Switch>(R.id.switchView)!!.isChecked = false
        assertEquals(listOf("Rain", "Night Bus", "The Low Tides"), hotWords().take(3))
    }

    /** About, with the "test" permission the launch config grants, then its Debug row. */
    private fun openDebug(): DebugActivity {
        // Granting test before About is built is what gives About its Debug row.
        GlobalConfig.setAppPermissions(listOf("test"))
        val about = Robolectric.buildActivity(AboutActivity::class.java, Intent(app, AboutActivity::class.java)).setup().get()
        val info = about.findViewById<RecyclerView>(R.id.rvInfo)!!
        layOut(info)
        // The Debug row is the last child of About's laid-out list.
        info.getChildAt(info.childCount - 1).performClick()
        val intent = started(about, DebugActivity::class.java)
        val debug = Robolectric.buildActivity(DebugActivity::class.java, intent).setup().get()
        idle()
        return debug
    }

    private fun mockServer(debug: DebugActivity): MockServerActivity =
        Robolectric.buildActivity(MockServerActivity::class.java, started(debug, MockServerActivity::class.java)).setup().get()

    /**
     * blockingFirst waits for the first emission of the hot-words call, so the result shows
     * whichever server answered it.
     */
    private fun hotWords() = ApiFactory.create(SearchApi::class.java).getHotWords().blockingFirst().hotSearches.map { it.keyword }

    /**
     * Reads the intent Robolectric recorded as started from this activity and fails if it names
     * another class.
     */
    private fun started(from: Activity, type: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    /** The debug nav host's current page. */
    private fun page(debug: DebugActivity): Fragment {
        idle()
        val host = debug.supportFragmentManager.findFragmentById(R.id.debug_nav_host)!!
        // The nav host's current page is its child fragment under the host's own id.
        return host.childFragmentManager.findFragmentById(host.id)!!
    }

    private fun rows(debug: DebugActivity): List<View> = children(page(debug).view!!.findViewById<RecyclerView>(R.id.functions)!!)

    /**
     * A row is matched by its label against the string resource; first throws if no row carries
     * it.
     */
    private fun row(debug: DebugActivity, label: Int): View =
        rows(debug).first { it.findViewById<TextView>(R.id.label)?.text == app.getString(label) }

    private fun switch(debug: DebugActivity, label: Int): Switch = row(debug, label).findViewById(R.id.switchView)!!

    private fun mockRows(mock: MockServerActivity): List<View> = children(mock.findViewById<RecyclerView>(R.id.mRV)!!)

    private fun path(row: View) = row.findViewById<TextView>(R.id.apiPathTv)!!.text.toString()

    private fun children(list: ViewGroup): List<View> {
        // Lays out before reading children, so rows exist even though the activity was never
        // drawn.
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun layOut(list: View) {
        // A fixed exact size, so measuring depends on no parent or screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
    }
}
