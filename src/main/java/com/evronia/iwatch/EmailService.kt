/*
 * Retrofit API with one JSON POST to Mail/SendEmail that sends a caller-built body and returns the
 * raw response.
 */
package com.evronia.iwatch

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface EmailService {
    @Headers("Content-Type:application/json")
    @POST("Mail/SendEmail")
    fun SendEmail(@Body info: RequestBody?): Call<ResponseBody?>
}
