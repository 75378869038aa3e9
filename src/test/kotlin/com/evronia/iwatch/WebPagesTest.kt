/*
 * Robolectric tests of the two web-page activities, HomeActivity and GDataActivity. Each builds
 * its page URL from intent extras, loads it in webview1 with mixed content blocked, cancels SSL
 * errors on certificates that match no pinned digest, and offers share and back-to-main buttons.
 * Page and SSL callbacks are invoked directly on the WebViewClient the activity installed. The
 * server from startServer records the mails the page sends, so their JSON can be checked.
 * HomeActivity mails once when its page finishes loading and clears its cache and files when
 * stopped.
 */
package com.evronia.iwatch

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import com.evronia.iwatch.ui.activity.GDataActivity
import com.evronia.iwatch.ui.activity.HomeActivity
import com.evronia.iwatch.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    /**
     * Builds an explicit intent that carries only string extras.
     */
    private fun intent(cls: Class<*>, vararg extras: Pair<String, String>): Intent {
        val i = Intent(app, cls)
        extras.forEach { i.putExtra(it.first, it.second) }
        return i
    }

    private fun home(vararg extras: Pair<String, String>) = launch(HomeActivity::class.java, intent(HomeActivity::class.java, *extras))

    private fun webView(a: android.app.Activity): WebView = a.findViewById(R.id.webview1)

    private fun loadedUrl(a: android.app.Activity): String = shadowOf(webView(a)).lastLoadedUrl

    /** A certificate that matches none of the pinned digests: the first of the JDK's trusted roots. */
    private fun foreignCertificate(): SslCertificate {
        val store = KeyStore.getInstance("PKCS12")
        // KeyStore.load with a null password skips the integrity check. The first alias the store
        // yields is used.
        FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts").use { store.load(it, null) }
        return SslCertificate(store.getCertificate(store.aliases().nextElement()) as X509Certificate)
    }

    /**
     * answer stays "" when neither proceed nor cancel is called.
     */
    private class RecordingHandler : SslErrorHandler() {
        var answer = ""
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    private fun sslError(a: android.app.Activity, primary: Int): String {
        val handler = RecordingHandler()
        val wv = webView(a)
        // The SSL error carries the given primary code, the certificate and the URL the page last
        // loaded.
        shadowOf(wv).webViewClient.onReceivedSslError(wv, handler, SslError(primary, foreignCertificate(), loadedUrl(a)))
        return handler.answer
    }

    @Test
    fun homePageLoadsTheLatestWaveThenMailsThatRecordOnceAndShares() {
        val server = startServer()
        // With lang "en" and his "0", the URL below is the English last-wave page, with uid as
        // username1.
        val a = home("uid" to "A123456789", "uid0" to "A123456789", "lang" to "en", "his" to "0", "dt" to "2026/12/01 08:30:00")
        val url = "https://www.watch-cloud.example/Eng/spwave_e_last.aspx?username1=A123456789"
        assertEquals(url, loadedUrl(a))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(a).settings.mixedContentMode)
        shadowOf(webView(a)).webViewClient.onPageFinished(webView(a), url)
        idleUntil { server.mails().isNotEmpty() }
        // The mail's JSON must carry dt from the extras, lang and from "iSpO2".
        assertTrue(server.mails().single(), server.mails().single().contains("\"dt\":\"2026/12/01 08:30:00\",\"lang\":\"en\",\"from\":\"iSpO2\""))
        assertEquals(View.GONE, a.tvMsg.visibility)
        // a later load sends nothing more
        shadowOf(webView(a)).webViewClient.onPageFinished(webView(a), url)
        // The sleep gives a second mail time to arrive, so that the size check can catch it.
        Thread.sleep(300)
        assertEquals(1, server.mails().size)

        a.btn_share_page.performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose EXTRA_TEXT is the page URL.
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        a.btn_main_page.performClick()
        // Main is checked only after 500 ms of looper time.
        shadowOf(a.mainLooper).idleFor(Duration.ofMillis(500))
        assertTrue(opened(MainActivity::class.java))
        assertTrue(a.isFinishing)
        server.stop()
    }

    @Test
    fun homePageUrlFollowsHistoryFlagAndLanguage() {
        assertEquals("https://www.watch-cloud.example/Jap/iwatch_spwlist_test_j.aspx?username1=U1",
            loadedUrl(home("uid" to "U1", "lang" to "ja", "his" to "1")))
        assertEquals("https://www.watch-cloud.example/Sim/iwatch_spwlist_test_s.aspx?username1=U1",
            loadedUrl(home("uid" to "U1", "lang" to "tw", "his" to "1")))
        assertEquals("https://www.watch-cloud.example/DE/spwave_d_last.aspx?username1=U1",
            loadedUrl(home("uid" to "U1", "lang" to "de", "his" to "2")))
        // With no extras, the missing uid appears as the text "null".
        assertEquals("https://www.watch-cloud.example/Sim/spwave_s_last.aspx?username1=null", loadedUrl(home()))
    }

    @Test
    fun homePageRefusesAnUnpinnedCertificateAndMailsTheNotice() {
        val server = startServer()
        val a = home("uid" to "U1", "lang" to "en", "his" to "1")
        // SSL_IDMISMATCH leaves the handler untouched, while SSL_UNTRUSTED is cancelled, shows
        // tvMsg and mails its text to "mail".
        assertEquals("", sslError(a, SslError.SSL_IDMISMATCH))
        assertEquals("cancel", sslError(a, SslError.SSL_UNTRUSTED))
        assertEquals(View.VISIBLE, a.tvMsg.visibility)
        idleUntil { server.mails().isNotEmpty() }
        assertTrue(server.mails().single().contains("\"email\":\"mail\",\"message\":\"${a.tvMsg.text}\""))
        server.stop()
    }

    @Test
    fun homePageClearsFilesAndCacheWhenStopped() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent(HomeActivity::class.java)).setup()
        val a = controller.get()
        // Both files have timestamps of 1000 ms after the epoch. Stopping must delete them along
        // with the page folder.
        val old = File(a.cacheDir, "page/old.tmp").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(1000L) }
        val file = File(a.filesDir, "old.txt").apply { writeText("x"); setLastModified(1000L) }
        controller.pause().stop()
        assertTrue(!old.exists() && !old.parentFile!!.exists() && !file.exists())
    }

    @Test
    fun gDataPageLoadsSharesReturnsAndRefusesAnUnpinnedCertificate() {
        val a = launch(GDataActivity::class.java, intent(GDataActivity::class.java, "uid" to "A1", "lang" to "tw"))
        // The GData URL passes uid and lang as query parameters.
        val url = "https://webdata.example/portal/GData?uid=A1&lang=tw"
        assertEquals(url, loadedUrl(a))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(a).settings.mixedContentMode)
        // On this page SSL_EXPIRED is cancelled as well.
        assertEquals("cancel", sslError(a, SslError.SSL_EXPIRED))
        a.btn_share_page.performClick()
        assertEquals(url, nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.btn_main_page.performClick()
        shadowOf(a.mainLooper).idleFor(Duration.ofMillis(500))
        assertTrue(opened(MainActivity::class.java))
        assertTrue(a.isFinishing)
    }
}
