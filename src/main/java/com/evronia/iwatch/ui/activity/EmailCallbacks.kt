/*
 * Retrofit callbacks that only log: LogCallback writes the status code and body, or the failure
 * with its stack trace. The two subclasses differ only in their tag.
 */
package com.evronia.iwatch.ui.activity

import android.util.Log
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs the server's answer (status and body) or the failure of a request.
 */
open class LogCallback(private val tag: String) : Callback<ResponseBody?> {
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        // On an error status body() is null, so errorBody() is logged instead.
        Log.d(tag, "${response.code()} ${(response.body() ?: response.errorBody())?.string()}")
    }

    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        Log.e(tag, "request failed", t)
    }
}

class SslEmailCallback : LogCallback("SslEmailCallback")

class SendEmailByIdCallback : LogCallback("SendEmailByIdCallback")
