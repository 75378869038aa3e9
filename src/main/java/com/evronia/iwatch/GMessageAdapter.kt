/*
 * Binds a list of GData to rows of the gmessage_item layout, copying CreateDate, g and pi into
 * three black TextViews. The resource id given to the constructor goes only to ArrayAdapter,
 * because getView inflates its own layout.
 */
package com.evronia.iwatch

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.ArrayList

class GMessageAdapter : ArrayAdapter<GData> {
    constructor(context: Context, resource: Int, objects: ArrayList<GData>) : super(
        context,
        resource,
        objects
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data: GData? = getItem(position)
        // A new row is inflated on every call and convertView is not reused.
        val view: View =
            LayoutInflater.from(getContext()).inflate(R.layout.gmessage_item, parent, false)
        val createdate: TextView = view.findViewById<TextView>(R.id.createdate)
        val g: TextView = view.findViewById<TextView>(R.id.g)
        val pi: TextView = view.findViewById<TextView>(R.id.pi)
        createdate.setTextColor(Color.BLACK)
        g.setTextColor(Color.BLACK)
        pi.setTextColor(Color.BLACK)
        // If getItem returns null, the row is still returned, with its text as the layout defines
        // it.
        if (null != data) {
            createdate.setText(data.CreateDate)
            g.setText(data.g)
            pi.setText(data.pi)
        }
        return view
    }
}
