/*
 * Tests MainActivity with a local SpO2MailServer, saved preferences and posted EventBus events.
 * The first test follows saved code to loaded lists, the row click that swaps adapters and opens
 * HomeActivity, both buttons and a new code. The others check a failed reload, the menu and the
 * bus handlers.
 */
package com.evronia.iwatch

import android.view.inputmethod.EditorInfo
import com.evronia.iwatch.event.BleConnEvent
import com.evronia.iwatch.mvp.model.bean.DriveGainBean
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.evronia.iwatch.service.BleService
import com.evronia.iwatch.ui.activity.GDataActivity
import com.evronia.iwatch.ui.activity.GmaxActivity
import com.evronia.iwatch.ui.activity.HomeActivity
import com.evronia.iwatch.ui.activity.LangActivity
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.ui.activity.UploadActivity
import com.evronia.iwatch.ui.activity.UploadTimeActivity
import com.evronia.iwatch.utils.SpUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the CreateDate of each row in list order through the adapter's items.
     */
    private fun rows(main: MainActivity) = (0 until main.messageList.adapter.count).map { (main.messageList.adapter.getItem(it) as SpO2Data).CreateDate }

    @Test
    fun mainScreenFillsItsListsAndOpensTheRecordPages() {
        val server = startServer()
        // Saved before launch, so initView shows it and the first load uses it.
        SpUtils.put(app, SpUtils.USER_CODE, "A123456789")
        // JP must reach the pages as ja.
        prefs().edit().putString("CURRENT_LANGUAGE", "JP").commit()
        val main = launch(MainActivity::class.java)
        // start() asked for BleService; it is queued, not run.
        assertEquals(BleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("A123456789", main.txtIdNo.text.toString())
        // Both adapters are set only after their answers arrive.
        idleUntil { main.messageList.adapter != null && main.gList.adapter != null }
        assertTrue(main.messageList.adapter is MessageAdapter1)
        // Rows come in the order of the server's JSON array, here newest first.
        assertEquals(listOf("2026/12/02 07:45:30", "2026/12/01 08:30:00", "2026/11/30 21:15:00"), rows(main))
        assertEquals(listOf("0.98", "1.02"), (0 until main.gList.adapter.count).map { (main.gList.adapter.getItem(it) as GData).g })

        // Clicking row 1 replaces MessageAdapter1 with MessageAdapter and opens HomeActivity with
        // that row's date as dt.
        main.messageList.performItemClick(null, 1, 1L)
        assertTrue(main.messageList.adapter is MessageAdapter)
        // nextStarted() pops the queue, so each check sees the screen just opened.
        val home = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(listOf("A123456789", "A123456789", "ja", "0", "2026/12/01 08:30:00"),
            listOf("uid", "uid0", "lang", "his", "dt").map { home.getStringExtra(it) })

        main.tv_his_data.performClick()
        val his = nextStarted()!!
        assertEquals(listOf("A123456789", "ja", "1"), listOf("uid", "lang", "his").map { his.getStringExtra(it) })
        main.btn_gdata.performClick()
        val gdata = nextStarted()!!
        assertEquals(GDataActivity::class.java.name, gdata.component!!.className)
        assertEquals(listOf("A123456789", "ja"), listOf("uid", "lang").map { gdata.getStringExtra(it) })

        // a new user code is kept and its lists are loaded
        main.txtIdNo.setText("B987654321")
        main.txtIdNo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("B987654321", SpUtils[app, SpUtils.USER_CODE, ""])
        idleUntil { rows(main) == listOf("2026/12/03 19:05:10") }
        server.stop()
    }

    @Test
    fun aFailedListCallLeavesTheListAsItWas() {
        val server = startServer()
        SpUtils.put(app, SpUtils.USER_CODE, "B987654321")
        val main = launch(MainActivity::class.java)
        // The first load, for B987654321, fills one row before the server stops.
        idleUntil { main.messageList.adapter != null }
        server.stop()
        main.txtIdNo.setText("A123456789")
        main.txtIdNo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Nothing signals a failed call, so the test waits a fixed time and then checks that the
        // old row is still shown.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("2026/12/03 19:05:10"), rows(main))
    }

    @Test
    fun menuOpensEachSettingsScreen() {
        val main = launch(MainActivity::class.java)
        val screens = mapOf(R.id.action_lang to LangActivity::class.java, R.id.action_gmax to GmaxActivity::class.java,
            R.id.action_upload to UploadActivity::class.java, R.id.action_uploadtime to UploadTimeActivity::class.java)
        for ((item, screen) in screens) {
            // Returns true because onOptionsItemSelected handles each of these ids; opened then
            // checks the class of the next started screen.
            assertTrue(shadowOf(main).clickMenuItem(item))
            assertTrue(screen.simpleName, opened(screen))
        }
    }

    @Test
    fun linkStateAndReadingsPostedOnTheBusShowOnTheScreen() {
        val main = launch(MainActivity::class.java)
        // Posted on the main thread, a MAIN handler runs at once, so the icon is checked right
        // after.
        EventBus.getDefault().post(BleConnEvent(true))
        assertEquals(R.drawable.ic_toobar_bleconn, shadowOf(main.iv_toolbar_bleconn.drawable).createdFromResId)
        EventBus.getDefault().post(BleConnEvent(false))
        assertEquals(R.drawable.ic_toobar_disconn, shadowOf(main.iv_toolbar_bleconn.drawable).createdFromResId)
        // Posted from another thread, MAIN handlers are queued on the main looper and run at
        // idle().
        Thread { EventBus.getDefault().post(RealTimeDataBean(70, 99, 4, 12)); EventBus.getDefault().post(DriveGainBean("9", "8", ByteArray(0))) }
            .apply { start(); join() }
        idle()
        // DriveGainBean's first two arguments land in drive and gain.
        assertEquals(listOf("99", "70", "4", "12", "9", "8"),
            listOf(main.tv_spo, main.tv_pr, main.tv_pi, main.tv_rr, main.tv_drive_ir, main.tv_gain_ir).map { it.text.toString() })
    }
}
