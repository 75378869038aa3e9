/*
 * Contract for presenters: attachView hands over a view, and detachView lets it go.
 */
package com.hazz.kotlinmvp.base

interface IPresenter<in V : IBaseView> {

    fun attachView(mRootView: V)

    fun detachView()
}
