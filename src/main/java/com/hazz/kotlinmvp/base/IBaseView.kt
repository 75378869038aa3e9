package com.hazz.kotlinmvp.base

/**
 * Marker for the views that a presenter drives.
 */
interface IBaseView
