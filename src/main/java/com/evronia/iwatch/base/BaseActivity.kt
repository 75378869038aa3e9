package com.evronia.iwatch.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus

/**
 * Sets layoutId() as the content, then calls initView() and start().
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initView()
        start()
    }

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun start()

    /**
     * true subscribes this activity to the default EventBus until it is destroyed.
     */
    fun useEventBus(use: Boolean) {
        if (use) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
