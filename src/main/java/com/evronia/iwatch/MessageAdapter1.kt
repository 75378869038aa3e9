/*
 * Renders SpO2Data items into message_item rows in the same way as MessageAdapter, filling six
 * TextViews from the item's six string fields. The difference is that there is no selection state:
 * the red highlight is fixed to the first row. Nothing can change it, so there is no need to call
 * notifyDataSetChanged for colors.
 */
package com.evronia.iwatch

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MessageAdapter1(context: Context, resource: Int, objects: ArrayList<SpO2Data>) : ArrayAdapter<SpO2Data>(
    context, resource, objects
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message: SpO2Data? = getItem(position)
        // A new row view is inflated on every call, so the colors and text set below always start
        // from the layout's defaults.
        val view: View = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false)
        val createdate = view.findViewById<TextView>(R.id.createdate)
        val spo2 = view.findViewById<TextView>(R.id.spo2)
        val pulse = view.findViewById<TextView>(R.id.pulse)
        val i1 = view.findViewById<TextView>(R.id.i1)
        val i2 = view.findViewById<TextView>(R.id.i2)
        val i3 = view.findViewById<TextView>(R.id.i3)

        // The first item is always the red one. With three items, row 0 is red and rows 1 and 2
        // are black.
        if (position == 0) {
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
        // A null item leaves the layout's own text in place, with only the colors applied.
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
