/*
 * A Retrofit interface for the Spo2 endpoints, with each path resolved against the Retrofit base
 * URL. The GET calls pass their arguments as URL query parameters. The POST calls send a
 * caller-built RequestBody under a fixed JSON Content-Type header. Every method returns
 * Call<ResponseBody?>, a raw body rather than a converted object, so callers must read and parse
 * the response themselves. A Call does nothing until it is executed or enqueued.
 */
package com.evronia.iwatch

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SpO2Service {
    @GET("Spo2/GetGDataByIdno")
    fun GetGDataByIdno(@Query("idno") idno: String): Call<ResponseBody?>

    @GET("Spo2/GetUserCountByIdno")
    fun GetUserCountByIdno(@Query("idno") idno: String): Call<ResponseBody?>

    @GET("Spo2/GetDataByIdno")
    fun GetDataByIdno(@Query("idno") idno: String): Call<ResponseBody?>

    @GET("Spo2/GetContactByIdno")
    fun GetContactByIdno(@Query("idno") idno: String): Call<ResponseBody?>

    /**
     * The four values are sent as query parameters, giving idno=…&dt=…&lang=…&from=…, and Retrofit
     * URL-encodes each one.
     */
    @GET("Spo2/GetSpO2ById")
    fun GetSpO2ById(
        @Query("idno") idno: String,
        @Query("dt") dt: String,
        @Query("lang") lang: String,
        @Query("from") from: String
    ): Call<ResponseBody?>

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateContact")
    fun CreateContact(@Body info: RequestBody?): Call<ResponseBody?>

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateGData")
    fun CreateGData(@Body info: RequestBody?): Call<ResponseBody?>

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateSpow")
    fun CreateSpow(@Body info: RequestBody?): Call<ResponseBody?>

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateAFData")
    fun CreateAFData(@Body info: RequestBody?): Call<ResponseBody?>

    /**
     * This is a GET, so all eight reading values travel in the query string rather than in a body.
     */
    @GET("Spo2/SendMessage")
    fun SendMessage(
        @Query("idno") idno: String,
        @Query("time_det") time_det: String,
        @Query("spo2") spo2: String,
        @Query("pulse") pulse: String,
        @Query("i1") i1: String,
        @Query("i2") i2: String,
        @Query("i3") i3: String,
        @Query("lang") lang: String
    ): Call<ResponseBody?>

    /**
     * This follows the same pattern as the other POST methods: a JSON header and a raw RequestBody
     * that the caller provides.
     */
    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateGPIData15")
    fun CreateGPIData15(@Body info: RequestBody?): Call<ResponseBody?>
}
