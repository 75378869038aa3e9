/*
 * Shows BleBindBean entries in a RecyclerView. onCreateViewHolder inflates an item_device row, and
 * its ViewHolder finds the two text views once. onBindViewHolder copies the name and mac of the
 * entry at that position into them. The row count follows the size of the given list each time it
 * is asked.
 */
package com.evronia.iwatch.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evronia.iwatch.R
import com.evronia.iwatch.mvp.model.bean.BleBindBean

/**
 * One row per scanned device, with its name and MAC, read from the list it was given.
 */
class DeviceAdapter(private val context: Context, private val list: ArrayList<BleBindBean>) :
    RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_devicename: TextView = view.findViewById(R.id.tv_devicename)
        val tv_mac: TextView = view.findViewById(R.id.tv_mac)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false lets the parent supply layout params while RecyclerView adds the row
        // itself.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_devicename.text = list[position].name
        holder.tv_mac.text = list[position].mac
    }

    override fun getItemCount(): Int = list.size
}
