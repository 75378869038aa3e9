/*
 * Draws a fixed-width strip of integer samples on an MPAndroidChart LineChart. The LineChart
 * constructor styles the axes and gives the chart one LineData built over lineList. addPoints then
 * appends samples, wraps back to x=0 after maxCount, swaps in a rebuilt data set and redraws.
 * setDefault clears the strip, while update and show push and repaint it. The no-argument
 * constructor leaves the lateinit view and axes unset, so the other methods need the LineChart
 * constructor first.
 */
package com.evronia.iwatch

import android.graphics.Color
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.util.ArrayList

class EcgLineChart {
    /**
     * MV_5 is 0.2, and each step after it is smaller, down to 0.005 for MV_200.
     */
    enum class MV(val mv: Float) {
        MV_5(0.2f), MV_10(0.1f), MV_25(0.04f), MV_50(0.02f), MV_100(0.01f), MV_200(0.005f),
    }

    var lineList = ArrayList<ILineDataSet>()
    var mPoint = ArrayList<Entry>()
    private lateinit var mView: LineChart
    private var lineData: LineData? = null

    private lateinit var xAxis: XAxis
    private lateinit var leftYAxis: YAxis

    private lateinit var ecgLine: LineDataSet


    /**
     * Counts every sample ever added and keeps growing across wraps, while currentPointCount is
     * the x position inside the current strip, from 0 up to maxCount.
     */
    var currentPoint = 0
    private var currentPointCount = 0
    private var gridMv = -1.0f


    /**
     * Width of the strip in samples: the x axis spans 0 to 200, and sample number 201 restarts the
     * strip at x=0.
     */
    private val maxCount = 200

    /**
     * Vertical range of the left axis: addPoints reapplies max on every batch, so a new max shows
     * at the next batch, but min is read only in the constructor.
     */
    var min: Int = -30
    var max: Int = 130
    /**
     * Raw y values of the current strip, cleared together with mPoint when the strip wraps.
     */
    var datalist = ArrayList<Int>()

    constructor()

    constructor(mView: LineChart) : this() {
        mView.setScaleEnabled(false)
        this.mView = mView
        lineList = ArrayList()
        lineData = LineData(lineList)
        mPoint = ArrayList(maxCount)
        xAxis = mView.getXAxis()
        xAxis.setLabelCount(maxCount, true)
        xAxis.setAxisMinimum(0f)
        xAxis.setAxisMaximum(maxCount.toFloat())
        xAxis.setDrawGridLines(true)
        xAxis.setGridColor(Color.GRAY)
        xAxis.setYOffset(-1.5f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        // Blank formatter hides the x tick text, so only the grid lines show.
        xAxis.setValueFormatter { f, base -> "" }
        xAxis.setTextColor(-0xFFFF75)
        xAxis.setTextSize(18f)
        leftYAxis = mView.getAxisLeft()
        //设置Y轴的显示
        leftYAxis.setLabelCount(8, true)
        leftYAxis.setTextSize(3f)
        leftYAxis.setTextColor(Color.BLACK)
        leftYAxis.setDrawGridLines(true)
        val rightYAxis = mView.getAxisRight()
        rightYAxis.setDrawGridLines(true)

        leftYAxis.setGridColor(Color.GRAY)

        rightYAxis.setEnabled(false)


        leftYAxis.setAxisMinimum(min.toFloat())
        leftYAxis.setAxisMaximum(max.toFloat())
        leftYAxis.setValueFormatter { f, base -> "" }

        mView.getDescription().setEnabled(false)
        mView.getLegend().setEnabled(false)
        ecgLine = getEcgLine(mPoint)

        lineList.clear()
        lineList.add(ecgLine)
        mView.setData(lineData)
    }

    private fun getEcgLine(data: List<Entry>): LineDataSet {
        val set = LineDataSet(data, "ECG Line")
        set.setDrawCircleHole(false)
        set.setColor(Color.BLUE)
        set.setDrawCircles(false)
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER)
        set.setHighLightColor(Color.TRANSPARENT)
        set.setDrawValues(false)
        set.setLineWidth(3f)
        return set
    }

    fun addPoints(data: List<Int>) {
        for (y in data) {
            // The wrap check runs before each add. With 199 points drawn, a batch of 3 puts one at
            // x=199, then clears and puts the next two at x=0 and x=1.
            if (currentPointCount == maxCount) {
                mPoint.clear()
                datalist.clear()
                currentPointCount = 0
            }
            datalist.add(y)
            mPoint.add(Entry(currentPointCount.toFloat(), y.toFloat()))
            currentPoint++
            currentPointCount++
        }
        leftYAxis.setAxisMaximum(max.toFloat())

        // A fresh data set over mPoint replaces the old one in lineList, and then the chart
        // receives lineData again before redrawing.
        ecgLine = getEcgLine(mPoint)
        lineList.clear()
        lineList.add(ecgLine)
        mView.setData(lineData)
        mView.invalidate()
    }

    /**
     * Unlike addPoints, this leaves datalist and the chart as they are; call update to push the
     * empty set and repaint.
     */
    fun setDefault() {
        mPoint.clear()

        currentPoint = 0
        currentPointCount = 0

        ecgLine = getEcgLine(mPoint)

        lineList.clear()
        lineList.add(ecgLine)
    }


    /**
     * update resets the chart data and repaints, while show only repaints.
     */
    fun update() {
        mView.setData(lineData)

        show()
    }

    fun show() {
        mView.invalidate()
    }
}
