/*
 * Drives the whole app in one test method. It launches whatever activity answers the launcher,
 * waits for that screen to finish and prints the devices it bound. It then builds MainActivity and
 * BleService from the intents the app queued, lets the oximeter accept the link, types a user code
 * and waits for both lists. Last, it sends one finger notification and prints the readings.
 */
package com.evronia.iwatch

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evronia.iwatch.service.BleService
import com.evronia.iwatch.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): runs the app under Robolectric, its host here, as Android would
 * from the launcher. It plays only the host's part (starting what the app asks to start), the
 * pulse oximeter's (on Robolectric's Bluetooth shadows) and the user's (typing a user code), with
 * the servers' stand-in from stubs/ set in the app's settings, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    /**
     * Collects the text of every TextView under view, depth first in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(title: String, vararg lines: Any) {
        println("\n== $title ==")
        lines.forEach { println("  $it") }
    }

    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        // "(red)" marks the row whose date cell is red, which is the selected or first row.
        texts(row).joinToString("  ") + if (row.findViewById<TextView>(R.id.createdate).currentTextColor == Color.RED) "  (red)" else ""
    }

    @Test
    fun run() {
        val server = startServer()
        println("servers' stand-in on port ${server.port()} (SPO2_URL, MAIL_URL), outbox ${server.outbox()}")
        allowBluetooth()
        val oximeter = Oximeter("FSRK-001", "00:11:22:33:44:55")
        oximeter.advertise()

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val name = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher.setClassName(app, name)).setup().get()
        show(name.substringAfterLast('.'), *texts(splash.window.decorView.findViewById(android.R.id.content)).filter { it.isNotBlank() }.toTypedArray())

        // The splash screen finishing is the sign that it has moved on; idleUntil fails after 10
        // seconds otherwise.
        idleUntil { splash.isFinishing }
        val devices = splash.findViewById<RecyclerView>(R.id.rv_device0).adapter!!
        show("Splash: device bound", *(0 until devices.itemCount).map { p ->
            val holder = devices.createViewHolder(splash.findViewById(R.id.rv_device0), 0)
            @Suppress("UNCHECKED_CAST")
            (devices as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, p)
            texts(holder.itemView).joinToString("  ")
        }.toTypedArray())

        // Opens, as MainActivity, the intent the splash screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Takes the intent MainActivity.start queued; create() runs the service's onCreate, which
        // connects the saved device, as DeviceLinkTest shows.
        Robolectric.buildService(BleService::class.java, shadowOf(app).nextStartedService).create()
        oximeter.acceptConnection()
        main.txtIdNo.setText("A123456789")
        // Fires MainActivity's editor listener, which saves the code and reloads both lists.
        main.txtIdNo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleUntil { main.messageList.adapter?.count ?: 0 > 0 && main.gList.adapter?.count ?: 0 > 0 }
        val link = if (shadowOf(main.iv_toolbar_bleconn.drawable).createdFromResId == R.drawable.ic_toobar_bleconn) "connected" else "disconnected"
        show("MainActivity", "link: $link", "user code: ${main.txtIdNo.text}", "SpO2 records:", *rows(main.messageList).toTypedArray(),
            "G records:", *rows(main.gList).toTypedArray())

        // the app turns notifications on 300 ms after the link is up
        Thread.sleep(1000)
        // Unlike awaitSubscribed in DeviceLinkTest, this waits a fixed time and sends only once.
        idle()
        // DeviceLinkTest expects these bytes in finger mode as RealTimeDataBean(72, 98, 5, 16),
        // which the screen shows as SpO2 98, PR 72, PI 5 and RR 16.
        val packet = intArrayOf(0, 2, 98, 72, 16, 5, 0, 0)
        oximeter.send(oximeter.finger, *packet)
        // Each byte prints as two hex digits: 00 02 62 48 10 05 00 00.
        show("MainActivity after one notification " + packet.joinToString(" ") { "%02x".format(it) },
            "SpO2 ${main.tv_spo.text}  PR ${main.tv_pr.text}  PI ${main.tv_pi.text}  RR ${main.tv_rr.text}")
        server.stop()
    }
}
