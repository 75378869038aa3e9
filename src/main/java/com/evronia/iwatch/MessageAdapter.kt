/*
 * Turns each SpO2Data item into one row of the message_item layout by copying its six string
 * fields into six TextViews. It also keeps one highlighted row index in selectedPosition.
 * setSelectedPosition stores a new index and calls notifyDataSetChanged, which makes the list call
 * getView again. getView then paints the text of the row at that index red and the text of every
 * other row black.
 */
package com.evronia.iwatch

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Rows are read from the list passed in here.
 */
class MessageAdapter(context: Context, resource: Int, objects: ArrayList<SpO2Data>) : ArrayAdapter<SpO2Data>(
    context, resource, objects
) {
    /**
     * No adapter position is ever -1, because positions start at 0. So no row is red until
     * setSelectedPosition is called with a real index.
     */
    private var selectedPosition = -1 // 默认不选中任何项
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Without this call, rows already on screen would keep their old colors until the list
        // redrew them for some other reason.
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message: SpO2Data? = getItem(position)
        // Each call inflates a fresh row, so no color or text set here can carry over from an
        // earlier row.
        val view: View = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false)
        val createdate = view.findViewById<TextView>(R.id.createdate)
        val spo2 = view.findViewById<TextView>(R.id.spo2)
        val pulse = view.findViewById<TextView>(R.id.pulse)
        val i1 = view.findViewById<TextView>(R.id.i1)
        val i2 = view.findViewById<TextView>(R.id.i2)
        val i3 = view.findViewById<TextView>(R.id.i3)

        // For example, after setSelectedPosition(2), row 2 is drawn red and rows 0, 1 and 3 are
        // drawn black.
        if (position == selectedPosition) {
            createdate.setTextColor(Color.RED);
            spo2.setTextColor(Color.RED);
            pulse.setTextColor(Color.RED);
            i1.setTextColor(Color.RED);
            i2.setTextColor(Color.RED);
            i3.setTextColor(Color.RED);
        } else {
            createdate.setTextColor(Color.BLACK);
            spo2.setTextColor(Color.BLACK);
            pulse.setTextColor(Color.BLACK);
            i1.setTextColor(Color.BLACK);
            i2.setTextColor(Color.BLACK);
            i3.setTextColor(Color.BLACK);
        }
        // If getItem returns null, the TextViews keep whatever text the layout gives them and only
        // their color is set.
        if (message != null) {
            createdate.text = message.CreateDate
            spo2.text = message.SpO2
            pulse.text = message.Pulse
            i1.text = message.I1
            i2.text = message.I2
            i3.text = message.I3
        }
        return view
    }
}
