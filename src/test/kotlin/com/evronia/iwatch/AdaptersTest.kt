/*
 * Checks the three list adapters under Robolectric by building each row with getView and comparing
 * its cells' texts and text colours. colours reduces each row to the one colour all its cells
 * share, and fails if they differ. MessageAdapter starts all black and follows
 * setSelectedPosition, MessageAdapter1 paints the first row red, and GMessageAdapter paints rows
 * black.
 */
package com.evronia.iwatch

import android.graphics.Color
import android.view.View
import android.widget.Adapter
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    private val rows = arrayListOf(
        SpO2Data("2026/12/02 07:45:30", "94", "85", "1", "0", "1"),
        SpO2Data("2026/12/01 08:30:00", "98", "72", "0", "0", "0"),
    )

    /**
     * A null convertView makes each call inflate a fresh row, so no earlier colour carries over.
     */
    private fun row(adapter: Adapter, position: Int): View = adapter.getView(position, null, FrameLayout(app))

    /** The colour of each cell of each row, and the texts of the rows. */
    private fun colours(adapter: Adapter, ids: IntArray) = (0 until adapter.count).map { p ->
        ids.map { row(adapter, p).findViewById<TextView>(it).currentTextColor }.distinct().single()
    }

    private val spo2Cells = intArrayOf(R.id.createdate, R.id.spo2, R.id.pulse, R.id.i1, R.id.i2, R.id.i3)

    @Test
    fun messageAdapterMovesTheRedRowToTheSelectedOne() {
        val adapter = MessageAdapter(app, R.layout.message_item, rows)
        assertEquals(listOf(Color.BLACK, Color.BLACK), colours(adapter, spo2Cells))
        // Only the adapter's state changes; the next getView calls see the new red row.
        adapter.setSelectedPosition(1)
        assertEquals(listOf(Color.BLACK, Color.RED), colours(adapter, spo2Cells))
        // Cells follow the SpO2Data constructor order, so the second row's 98 lands in spo2.
        assertEquals(listOf("2026/12/01 08:30:00", "98", "72", "0", "0", "0"),
            spo2Cells.map { row(adapter, 1).findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun messageAdapter1KeepsTheFirstRowRed() {
        val adapter = MessageAdapter1(app, R.layout.message_item, rows)
        assertEquals(listOf(Color.RED, Color.BLACK), colours(adapter, spo2Cells))
        assertEquals("94", row(adapter, 0).findViewById<TextView>(R.id.spo2).text.toString())
    }

    @Test
    fun gMessageAdapterShowsEachRecordInBlack() {
        val adapter = GMessageAdapter(app, R.layout.gmessage_item, arrayListOf(GData("2026/12/01 08:30:00", "1.02", "3.5")))
        val cells = intArrayOf(R.id.createdate, R.id.g, R.id.pi)
        assertEquals(listOf(Color.BLACK), colours(adapter, cells))
        assertEquals(listOf("2026/12/01 08:30:00", "1.02", "3.5"), cells.map { row(adapter, 0).findViewById<TextView>(it).text.toString() })
    }
}
