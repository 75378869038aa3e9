/*
 * Shows a user's SpO2 web page in a WebView and localizes the two buttons from the language saved
 * in shared preferences. onCreate sets the labels, shows a spinner dialog, builds the page address
 * from intent extras and loads it. The WebViewClient removes the spinner and the loading overlay
 * when a page finishes, and on the first finish of a launch with "his" equal to "0" it also sends
 * a SpO2 request through SendEmailById. Four kinds of certificate error post a message through
 * EmailService, and the load goes on only when chkSSLCNCert matches the certificate's SHA-256
 * digest. onStop and onDestroy delete older files from the app's files and cache folders.
 */
package com.evronia.iwatch.ui.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evronia.iwatch.EmailService
import com.evronia.iwatch.R
import com.evronia.iwatch.SpO2Service

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The lateinit views and preferences are set only in onCreate, so the WebViewClient callbacks and
 * click listeners depend on onCreate having run first.
 */
class HomeActivity : AppCompatActivity() {
    private lateinit var loadingView: View
    lateinit var btn_main_page: Button
    lateinit var btn_share_page: Button
    lateinit var tvMsg: TextView
    /**
     * Name of the private preferences file that holds the language code and the base URLs of both
     * services.
     */
    private val CONFIG_FILE_NAME = "iWatch_CONFIG"
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    /**
     * This is the preference key, not a language; the value stored under it is a code such as
     * "EN", "TW" or "JP".
     */
    private var CURRENT_LANGUAGE: String = "CURRENT_LANGUAGE"
    /**
     * Stays null until showLoadingDialog runs, which is why hideDialog checks it before use.
     */
    var loadingDialog: Dialog? = null
    /**
     * Set in onCreate to the URL being loaded, and read later by the share button.
     */
    var website = ""
    /**
     * Chooser title for sharing, replaced in onCreate by the language branch.
     */
    var title = "Share"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        btn_main_page = findViewById(R.id.btn_main_page)
        btn_share_page = findViewById(R.id.btn_share_page)
        tvMsg = findViewById(R.id.tvMsg)

        btn_main_page.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        btn_share_page.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)

        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()
        // Each branch reads the preference again, and a missing key counts as "EN". Text sizes
        // depend on the language: 16 dp for EN, 20 for TW and CN, 10 for JP, KO and MS, and 12 for
        // ES and DE. Any unknown code takes the final else, which matches the EN branch.
        if (settings.getString(CURRENT_LANGUAGE,"EN") == "EN") {
            title = "Share"
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f)

            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "TW") {
            title = "分享"
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f)
            // TW and CN both use R.string.share for the share button, while the main button uses a
            // separate string for each.
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "CN") {
            title = "分享"
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f)
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "JP") {
            title = "分かち合う"
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
            btn_share_page.setText(R.string.share_jp)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "KO") {
            title = "공유"
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
            btn_share_page.setText(R.string.share_kr)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "MS") {
            title = "Kongsi"
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
            btn_share_page.setText(R.string.share_ms)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "ES") {
            title = "Compartir"
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.0f)
            btn_share_page.setText(R.string.share_es)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.0f)
        } else if (settings.getString(CURRENT_LANGUAGE,"EN") == "DE") {
            title = "Teilen"
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.0f)
            btn_share_page.setText(R.string.share_de)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.0f)
        } else {
            title = "Share"
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f)
            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f)
        }
        // toString() on a missing extra gives the text "null", not a null value. With no "uid"
        // extra the URL ends in "null", and with no "his" extra isTimeDetect is "null", so it
        // skips both the "0" and the "1" branches.
        val uid = intent?.getStringExtra("uid").toString()
        var currentLang = intent?.getStringExtra("lang").toString()
        var isTimeDetect = intent?.getStringExtra("his").toString()
        var time_det = ""
        var uid0 = ""
        // dt and uid0 are read only in this case; otherwise time_det stays empty and
        // onPageFinished only hides the dialog.
        if (isTimeDetect == "0") {
            time_det = intent?.getStringExtra("dt").toString()
            uid0 = intent?.getStringExtra("uid0").toString()
        }
        // The spinner stays up until onPageFinished or one of the handled certificate errors
        // dismisses it.
        showLoadingDialog()
        var myWebView:WebView = findViewById(R.id.webview1)
        loadingView = View.inflate(this,R.layout.activity_load, null)
        // MATCH_PARENT for both sides, so the loading view covers the page until it is removed.
        myWebView.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // No cache is used for loading, and onPageFinished also clears the cache after each page.
        myWebView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDisplayZoomControls(false)
        myWebView.getSettings().setSupportZoom(true)
        myWebView.getSettings().setBuiltInZoomControls(true)
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setUseWideViewPort(true)
        myWebView.getSettings().setLoadWithOverviewMode(true)
        myWebView.getSettings().setLoadsImagesAutomatically(true)
        // Any http resource on the https page is blocked.
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        // The layer type set here is replaced by the hardware layer set three lines below, which
        // is the one that stays.
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // This repeats the setting made just above.
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        myWebView.webViewClient = object: WebViewClient() {

            // Only the default handling runs here; this callback does not remove the dialog or the
            // overlay.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(view: WebView?,
                                            handler: SslErrorHandler?, error: SslError?) {
                // error!! throws if the platform passes null. Only these four primary errors enter
                // the block; any other error skips it.
                if (error!!.getPrimaryError() == SslError.SSL_UNTRUSTED || error.getPrimaryError() == SslError.SSL_EXPIRED || error.getPrimaryError() == SslError.SSL_INVALID || error.getPrimaryError() == SslError.SSL_DATE_INVALID) {
                    hideDialog()
                    view!!.removeView(loadingView)
                    // The "message" sent below is whatever tvMsg holds at this moment.
                    tvMsg.visibility = View.VISIBLE
                    // The base URL comes from the MAIL_URL preference, with a fixed default when
                    // the key is missing.
                    val retrofit = Retrofit.Builder()
                        .baseUrl(settings.getString("MAIL_URL", "https://mail-api.example")!!)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                    val service = retrofit.create(EmailService::class.java)
                    val paramObject_b = HashMap<String,Any>()
                    paramObject_b.put("message",tvMsg.text)
                    paramObject_b.put("email","mail")
                    val jsonObject_b = JSONObject(paramObject_b)
                    // The body is the JSON object {"message": <tvMsg text>, "email": "mail"}, sent
                    // as UTF-8 JSON.
                    val requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject_b.toString())
                    val call = service.SendEmail(requestBody)
                    // enqueue runs the request asynchronously, so it is sent whether the page goes
                    // on loading or not, and its result has no effect on the choice below.
                    call.enqueue(SslEmailCallback())
                    val certificate = error.certificate
                    // proceed() loads the page despite the error and cancel() stops the load; in
                    // both cases the spinner and overlay were already removed above.
                    if (chkSSLCNCert(certificate)) {
                        handler!!.proceed()
                    } else {
                        handler!!.cancel()
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // With "his" equal to "0" and dt set to "X", the first finished page calls
                // hideLoadingDialog, which sends the SpO2 request once. Clearing time_det makes
                // any later finish, such as a redirect, only hide the dialog.
                if (time_det != "") {
                    hideLoadingDialog(uid0, time_det, currentLang)
                    time_det = ""
                } else {
                    hideDialog()
                }
                // This runs on every finished page, and so does hiding the message text below.
                view!!.removeView(loadingView)
                // Passing true also deletes the WebView's cached files on disk.
                view.clearCache(true)
                tvMsg.visibility = View.GONE
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }

            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }

        // These are the fallback pages when lang is not one of en, ja, ko, ms, es or de, which
        // includes a missing extra ("null").
        var simWaveUrl = "https://www.watch-cloud.example/Sim/spwave_s_last.aspx?username1="
        var simListUrl = "https://www.watch-cloud.example/Sim/iwatch_spwlist_test_s.aspx?username1="
        var pageUrl = ""

        // "1" selects the list pages, and any other value, including "0" and "null", selects the
        // wave pages. The lowercase lang codes from the intent are separate from the uppercase
        // preference codes used for the buttons.
        if (isTimeDetect == "1") {
            if (currentLang == "en") {
                pageUrl = "https://www.watch-cloud.example/Eng/iwatch_spwlist_test_e.aspx?username1="
            } else if (currentLang == "ja") {
                pageUrl = "https://www.watch-cloud.example/Jap/iwatch_spwlist_test_j.aspx?username1="
            } else if (currentLang == "ko") {
                pageUrl = "https://www.watch-cloud.example/KR/iwatch_spwlist_test_k.aspx?username1="
            } else if (currentLang == "ms") {
                pageUrl = "https://www.watch-cloud.example/MY/iwatch_spwlist_test_m.aspx?username1="
            } else if (currentLang == "es") {
                pageUrl = "https://www.watch-cloud.example/ES/iwatch_spwlist_test_es.aspx?username1="
            } else if (currentLang == "de") {
                pageUrl = "https://www.watch-cloud.example/DE/iwatch_spwlist_test_d.aspx?username1="
            } else {
                pageUrl = simListUrl
            }
        } else {
            if (currentLang == "en") {
                pageUrl =
                "https://www.watch-cloud.example/Eng/spwave_e_last.aspx?username1="
            } else if (currentLang == "ja") {
                pageUrl =
                "https://www.watch-cloud.example/Jap/spwave_j_last.aspx?username1="
            } else if (currentLang == "ko") {
                pageUrl =
                "https://www.watch-cloud.example/KR/spwave_k_last.aspx?username1="
            } else if (currentLang == "ms") {
                pageUrl =
                "https://www.watch-cloud.example/MY/spwave_m_last.aspx?username1="
            } else if (currentLang == "es") {
                pageUrl =
                "https://www.watch-cloud.example/ES/spwave_es_last.aspx?username1="
            } else if (currentLang == "de") {
                pageUrl =
                "https://www.watch-cloud.example/DE/spwave_d_last.aspx?username1="
            } else {
                pageUrl = simWaveUrl
            }
        }
        // website holds the exact URL loaded, so the share button sends the same address. uid is
        // appended without encoding.
        website=pageUrl + uid
        myWebView.loadUrl(pageUrl + uid)
        // Turns the button yellow and then leaves this screen, so MainActivity is not stacked on
        // top of it.
        btn_main_page.setOnClickListener({ v ->
            btn_main_page.setBackgroundColor(Color.YELLOW)
            // MainActivity starts 200 ms later, once the highlight has been drawn.
            btn_main_page.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 200)
        })
        // Shares only the page address as plain text, using the localized chooser title.
        btn_share_page.setOnClickListener({ v ->
            val share:Intent = Intent(Intent.ACTION_SEND)
            share .setType("text/plain")
            //set text
            share.putExtra(Intent.EXTRA_TEXT,website)
            //start activity
            startActivity(Intent.createChooser(share,title))
        })
    }

    // Accepts the certificate only if its SHA-256 fingerprint matches one of the pinned values
    private fun chkSSLCNCert(cert: SslCertificate): Boolean {
        // Each stored array is 32 bytes, the length of a SHA-256 digest, and result is compared
        // against all four.
        val parsedByChromeIntermediate = byteArrayOf(
                0xB9.toByte(), 0x24, 0x03, 0x5A, 0xAD.toByte(), 0x2B, 0x67, 0xB2.toByte(),
                0x8B.toByte(), 0x52, 0x17, 0x72, 0x06, 0xDD.toByte(), 0xDC.toByte(), 0xEE.toByte(),
                0x3C, 0xB0.toByte(), 0xBB.toByte(), 0x62, 0x8C.toByte(), 0x74, 0x78, 0x15, 0x90.toByte(),
                0x22, 0x47, 0x84.toByte(), 0x9A.toByte(), 0xD0.toByte(), 0xFA.toByte(), 0x24)

        val new_parsedByChromeIntermediate = byteArrayOf(
                0x7F.toByte(), 0xA4.toByte(), 0xFF.toByte(), 0x68, 0xEC.toByte(), 0x04, 0xA9.toByte(),
                0x9D.toByte(), 0x75, 0x28, 0xD5.toByte(), 0x08, 0x5F, 0x94.toByte(), 0x90.toByte(),
                0x7F, 0x4D, 0x1D, 0xD1.toByte(), 0xC5.toByte(), 0x38, 0x1B, 0xAC.toByte(), 0xDC.toByte(),
                0x83.toByte(), 0x2E, 0xD5.toByte(), 0xC9.toByte(), 0x60, 0x21, 0x46, 0x76)

        val fireFox_parsedByChromeIntermediate = byteArrayOf(
                0x68, 0xB9.toByte(), 0xC7.toByte(), 0x61, 0x21, 0x9A.toByte(),
                0x5B, 0x1F, 0x01, 0x31, 0x78,
                0x44, 0x74, 0x66, 0x5D, 0xB6.toByte(),
                0x1B, 0xBD.toByte(), 0xB1.toByte(), 0x09, 0xE0.toByte(), 0x0F, 0x05, 0xCA.toByte(),
                0x9F.toByte(), 0x74, 0x24, 0x4E,
                0xE5.toByte(), 0xF5.toByte(), 0xF5.toByte(), 0x2B)

        val fireFox4sailingApp_parsedByChromeIntermediate = byteArrayOf(0xD7.toByte(), 0xA7.toByte(), 0xA0.toByte(),
                0xFB.toByte(), 0x5D, 0x7E, 0x27, 0x31, 0xD7.toByte(), 0x71, 0xE9.toByte(), 0x48, 0x4E, 0xBC.toByte(), 0xDE.toByte(), 0xF7.toByte(), 0x1D, 0x5F,
                0x0C, 0x3E, 0x0A, 0x29, 0x48, 0x78, 0x2B, 0xC8.toByte(), 0x3E, 0xE0.toByte(), 0xEA.toByte(), 0x69, 0x9E.toByte(), 0xF4.toByte())

        // The saved Bundle holds the DER bytes under "x509-certificate"; if that entry is missing,
        // the method returns false.
        val cert1 = SslCertificate.saveState(cert)
        val x509Certificate = cert1.getByteArray("x509-certificate")
        if (x509Certificate != null) {
            try {
                // Any parse, cast or digest failure in this block lands in the catch and returns
                // false.
                val cf = CertificateFactory.getInstance("x.509")
                val c = cf.generateCertificate(ByteArrayInputStream(x509Certificate))
                val digest = MessageDigest.getInstance("SHA-256")

                val x509: X509Certificate = c as X509Certificate
                // The digest covers the whole encoded certificate that WebView reported, not only
                // its public key, so a reissued certificate gives a different digest and no longer
                // matches.
                val authorityCert = x509.getEncoded()
                val result = digest.digest(authorityCert)
                // Arrays.equals compares length and every byte, so a match needs all 32 bytes to
                // be equal.
                return Arrays.equals(result, parsedByChromeIntermediate) ||
                    Arrays.equals(result, new_parsedByChromeIntermediate) ||
                    Arrays.equals(result, fireFox_parsedByChromeIntermediate) ||
                    Arrays.equals(result, fireFox4sailingApp_parsedByChromeIntermediate)
            } catch (e: Exception) {
                return false
            }
        } else {

            return false
        }
    }

    /**
     * Builds the spinner in code. Each call creates a new Dialog and overwrites loadingDialog, and
     * onCreate calls it once.
     */
    fun showLoadingDialog() {
        loadingDialog = Dialog(this)
        // requestFeature has to run before setContentView on the window, so this order must stay.
        loadingDialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Being cancelable lets the back key dismiss the spinner before the page finishes.
        loadingDialog?.setCancelable(true)
        val mRlTitle = RelativeLayout(this)
        mRlTitle.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        val mPbTitle = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        // The size is 200 by 200 raw pixels, not dp, and the rule centers the bar in the
        // full-screen layout.
        val pbLayoutParams = RelativeLayout.LayoutParams(200, 200)
        pbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        mRlTitle.addView(mPbTitle, pbLayoutParams)

        loadingDialog?.window?.setContentView(mRlTitle, mRlTitle.layoutParams)
        // A transparent background leaves only the progress bar visible.
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog?.show()
    }

    /**
     * The reference is kept after dismiss, so later calls act on the same, already dismissed
     * dialog.
     */
    fun hideDialog() {
        if (loadingDialog !== null) {
            loadingDialog?.hide()
            loadingDialog?.dismiss()
        }
    }

    /**
     * Starts the SpO2 request first, then dismisses the spinner the same way hideDialog does.
     */
    fun hideLoadingDialog(idno: String, time_det: String, currentLang: String) {
        SendEmailById(idno, time_det, currentLang)
        if (loadingDialog !== null) {
            loadingDialog?.hide()
            loadingDialog?.dismiss()
        }
    }

    /**
     * Calls GetSpO2ById with the uid0 and dt extras, the intent language and the fixed "iSpO2"
     * value, using the base URL from the SPO2_URL preference. The call is asynchronous and
     * SendEmailByIdCallback receives the result.
     */
    fun SendEmailById(idno: String, time_det: String, currentLang: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl(settings.getString("SPO2_URL", "https://spo2-api.example")!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(SpO2Service::class.java)
        val call = service.GetSpO2ById(idno, time_det, currentLang, "iSpO2")
        call.enqueue(SendEmailByIdCallback())
    }

    override fun onStop() {
        super.onStop()
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()
        // Passing the current time makes nearly every existing file older than the cutoff, so
        // these folders are emptied each time the screen stops. Shared preferences are kept in
        // their own folder and are not touched.
        clearCacheFolder(filesDir, System.currentTimeMillis())
        clearCacheFolder(cacheDir, System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed before the activity goes away, so it does not outlive its
        // window.
        hideDialog()
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()
        clearCacheFolder(filesDir, System.currentTimeMillis())
        clearCacheFolder(cacheDir, System.currentTimeMillis())
    }

    /**
     * Returns how many files and folders were deleted. For example, a folder holding a.txt and
     * sub/b.txt, all older than curTime, returns 3.
     */
    private fun clearCacheFolder(dir: File?, curTime: Long): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory()) {
            try {
                // listFiles() gives null when the folder can't be read, and iterating that throws
                // into the catch, which returns the count reached so far.
                for (child in dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, curTime)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < curTime) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return deletedFiles
    }
}
