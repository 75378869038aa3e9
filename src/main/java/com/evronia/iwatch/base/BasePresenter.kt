/*
 * Keeps the view a presenter drives from attachView until detachView. checkViewAttached throws
 * IllegalStateException outside that span, such as before any attach or after detachView.
 */
package com.evronia.iwatch.base

import com.hazz.kotlinmvp.base.IBaseView
import com.hazz.kotlinmvp.base.IPresenter

open class BasePresenter<T : IBaseView> : IPresenter<T> {

    var mRootView: T? = null
        private set

    override fun attachView(mRootView: T) {
        this.mRootView = mRootView
    }

    override fun detachView() {
        mRootView = null
    }

    fun checkViewAttached() {
        if (mRootView == null) throw IllegalStateException("Call attachView(view) before asking the presenter for data")
    }
}
