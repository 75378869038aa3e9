/*
 * Plain JVM tests that Retrofit builds the expected HTTP request for each method of SpO2Service
 * and EmailService, without sending anything. describe turns a Request into its method, its URL
 * and, when there is a body, the content type and UTF-8 text. The expected and built descriptions
 * are compared as lists in call order.
 */
package com.evronia.iwatch

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit

class ServerApiTest {
    /**
     * Relative paths such as Spo2/… and Mail/… resolve against this base.
     */
    private val retrofit = Retrofit.Builder().baseUrl("https://spo2-api.example").build()
    private val json = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{\"a\":1}")

    private fun describe(request: Request): String {
        // A GET has no body, so body is null and listOfNotNull leaves only the method and the URL.
        val body = request.body()?.let { b -> "${b.contentType()} " + Buffer().also { b.writeTo(it) }.readUtf8() }
        return listOfNotNull(request.method(), request.url().toString(), body).joinToString(" ")
    }

    @Test
    fun everySpO2CallBuildsItsRequest() {
        val s = retrofit.create(SpO2Service::class.java)
        val base = "https://spo2-api.example/Spo2/"
        // The expected type is plain application/json rather than the charset-qualified type given
        // to RequestBody.create, so the built request must carry its own content type.
        val json = "application/json {\"a\":1}"
        assertEquals(listOf(
            "GET ${base}GetGDataByIdno?idno=A%201",
            "GET ${base}GetUserCountByIdno?idno=A1",
            "GET ${base}GetDataByIdno?idno=A1",
            "GET ${base}GetContactByIdno?idno=A1",
            "GET ${base}GetSpO2ById?idno=A1&dt=2026%2F12%2F01%2008%3A30%3A00&lang=en&from=iSpO2",
            "POST ${base}CreateContact $json",
            "POST ${base}CreateGData $json",
            "POST ${base}CreateSpow $json",
            "POST ${base}CreateAFData $json",
            "GET ${base}SendMessage?idno=A1&time_det=t&spo2=98&pulse=72&i1=0&i2=1&i3=0&lang=en",
            "POST ${base}CreateGPIData15 $json",
        ), listOf(
            s.GetGDataByIdno("A 1"), s.GetUserCountByIdno("A1"), s.GetDataByIdno("A1"), s.GetContactByIdno("A1"),
            s.GetSpO2ById("A1", "2026/12/01 08:30:00", "en", "iSpO2"),
            s.CreateContact(this.json), s.CreateGData(this.json), s.CreateSpow(this.json), s.CreateAFData(this.json),
            s.SendMessage("A1", "t", "98", "72", "0", "1", "0", "en"), s.CreateGPIData15(this.json),
        ).map { describe(it.request()) })
    }

    @Test
    fun sendEmailPostsJson() {
        // The email call goes under Mail/ rather than Spo2/ and must still post the JSON body.
        val call = retrofit.create(EmailService::class.java).SendEmail(json)
        assertEquals("POST https://spo2-api.example/Mail/SendEmail application/json {\"a\":1}", describe(call.request()))
    }
}
