/*
 * Shows a server page in a WebView for the user id and language passed in the launching Intent,
 * with one button back to MainActivity and one that shares the page address. onCreate labels the
 * buttons from the language stored in the app's SharedPreferences, shows a spinner dialog plus an
 * overlay view inside the WebView, and then loads the URL. The WebViewClient removes both once the
 * page finishes, or once it handles one of four listed certificate errors. For those errors the
 * load continues only when chkSSLCNCert finds the server certificate's SHA-256 among four fixed
 * digests. When the activity stops or is destroyed, it deletes old entries in the app's files and
 * cache directories.
 */
package com.evronia.iwatch.ui.activity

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

import androidx.appcompat.app.AppCompatActivity

import com.evronia.iwatch.R

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class GDataActivity : AppCompatActivity() {
    /**
     * Overlay added as a child of the WebView; it is inflated before loadUrl, so it exists by the
     * time any WebViewClient callback reads it.
     */
    private lateinit var loadingView:View;
    /**
     * Null until showLoadingDialog runs; hideDialog checks it, so calling that earlier does
     * nothing.
     */
    var loadingDialog: Dialog? = null;
    lateinit var btn_main_page:Button
    lateinit var btn_share_page:Button

    /**
     * Every lookup below reads from this preferences file; if the language is stored under another
     * file name, each lookup falls back to the "EN" default.
     */
    private val CONFIG_FILE_NAME = "iWatch_CONFIG" //存放設定的文件名稱
    /**
     * This is the preference key; the string stored under it selects the language branch in
     * onCreate.
     */
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"

    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    /**
     * Empty until the end of onCreate assigns the page URL; the share button sends whatever it
     * holds at click time.
     */
    var website=""
    /**
     * Chooser title for the share sheet, replaced per language in onCreate.
     */
    var title = "Share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdata)

        btn_main_page = findViewById(R.id.btn_main_page)
        btn_share_page = findViewById(R.id.btn_share_page)

        btn_main_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        btn_share_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))

        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE) // 獲取SharedPreferences
        settingsEditor = settings.edit()
        // A missing key returns "EN", and any code other than the eight listed reaches the final
        // else, which repeats the English setup. Text sizes vary by language: 16 dp for English,
        // 20 for TW and CN, 12 for ES and DE, and 10 for JP, KO and MS.
        if (settings.getString(CURRENT_LANGUAGE,"EN") == "EN") {
            title = "Share"
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);

            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "TW"){
            title = "分享"
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);

            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "CN"){
            title = "分享"
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);

            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "JP"){
            title = "分かち合う"
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);

            btn_share_page.setText(R.string.share_jp)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "KO"){
            title = "공유"
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);

            btn_share_page.setText(R.string.share_kr)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "MS"){
            title = "Kongsi"
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);

            btn_share_page.setText(R.string.share_ms)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "ES"){
            title = "Compartir"
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);

            btn_share_page.setText(R.string.share_es)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
        }
        else if (settings.getString(CURRENT_LANGUAGE,"EN") == "DE"){
            title = "Teilen"
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);

            btn_share_page.setText(R.string.share_de)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
        }
        else {
            title = "Share"
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);

            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);
        }

        // Marks the button yellow, then after 500 ms opens MainActivity and finishes this one, so
        // Back does not return here.
        btn_main_page.setOnClickListener{
            btn_main_page.setBackgroundColor(Color.YELLOW);
            btn_main_page.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 500)
        }

        // Sends the page URL as plain text through the system chooser, titled in the current
        // language.
        btn_share_page.setOnClickListener{
            var mIntent = Intent(Intent.ACTION_SEND);
            mIntent.setType("text/plain");
            mIntent.putExtra(Intent.EXTRA_TEXT,website);
            startActivity(Intent.createChooser(mIntent, title));
        }

        // getStringExtra gives null for a missing extra, and Kotlin's toString on null yields
        // "null", so a launch without a uid builds a query containing uid=null.
        var uid= intent.getStringExtra("uid").toString()
        var lang= intent.getStringExtra("lang").toString()

        // Shown before the load starts and closed by hideDialog from the WebViewClient callbacks
        // or onDestroy; it is cancelable, so the user can also dismiss it with Back.
        showLoadingDialog()

        val wv = findViewById<WebView>(R.id.webview1)
        loadingView = View.inflate(this, R.layout.activity_load, null)
        // The overlay covers the page until onPageFinished or the SSL handler removes it.
        wv.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Every load goes to the network; together with clearCache in onPageFinished, no page
        // content is kept between visits.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setJavaScriptEnabled(true)
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true)
        wv.getSettings().setDomStorageEnabled(true)
        wv.getSettings().setUseWideViewPort(true)                 //支援網頁為廣域檢視 (wide viewport)
        wv.getSettings().setLoadWithOverviewMode(true)            //支援縮放至螢幕大小
        wv.getSettings().setLoadsImagesAutomatically(true);

        // Blocks http subresources on the https page, and the WebView renders with a software
        // layer.
        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        wv.setWebViewClient(object:WebViewClient(){

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }


            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)


            }


           // Returning false lets the WebView follow links itself instead of handing them to
           // another app.
           override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Only these four primary errors are acted on here. For them, the spinner and
                // overlay are cleared before deciding, so either the page or the cancelled blank
                // view becomes visible. error!! throws if the WebView passes null.
                if (error!!.getPrimaryError() == SslError.SSL_EXPIRED
                    || error.getPrimaryError() == SslError.SSL_UNTRUSTED
                    || error.getPrimaryError() == SslError.SSL_DATE_INVALID
                    || error.getPrimaryError() == SslError.SSL_INVALID
                ){
                    hideDialog()
                    view!!.removeView(loadingView)
                    // Only proceed when the server certificate matches one of the pinned hashes
                    if(chkSSLCNCert(error.getCertificate())){
                        handler!!.proceed()
                    }else{
                        handler!!.cancel();
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideDialog()
                // loadingView is gone after the first of these calls. A second removeView finds no
                // such child and changes nothing.
                view!!.removeView(loadingView)
                // Passing true also deletes the disk cache files, not only the in-memory cache.
                view.clearCache(true)
            }
        })
        website = "https://webdata.example/portal/GData?uid=$uid&lang=$lang"
        wv.loadUrl(website)
    }

    /**
     * Returns true only when the SHA-256 of the certificate's DER encoding equals one of the four
     * constant digests; any parse or hashing failure returns false.
     */
    private fun chkSSLCNCert(cert: SslCertificate): Boolean {
        val robpem_SHA256 = byteArrayOf(185.toByte(), 36, 3, 90, 173.toByte(), 43, 103, 178.toByte(), 139.toByte(), 82, 23, 114, 6, 221.toByte(), 220.toByte(), 238.toByte(), 60, 176.toByte(), 187.toByte(), 98, 140.toByte(), 116, 120, 21, 144.toByte(), 34, 71, 132.toByte(), 154.toByte(), 208.toByte(), 250.toByte(), 36)
        val robder_SHA256 = byteArrayOf(127.toByte(), 164.toByte(), 255.toByte(), 104, 236.toByte(), 4, 169.toByte(), 157.toByte(), 117, 40, 213.toByte(), 8, 95, 148.toByte(), 144.toByte(), 127.toByte(), 77, 29, 209.toByte(), 197.toByte(), 56, 27, 172.toByte(), 220.toByte(), 131.toByte(), 46, 213.toByte(), 201.toByte(), 96, 33, 70, 118)
        val chingpem_SHA256 = byteArrayOf(104, 185.toByte(), 199.toByte(), 97, 33, 154.toByte(), 91, 31, 1, 49, 120, 68, 116, 102, 93, 182.toByte(), 27, 189.toByte(), 177.toByte(), 9, 224.toByte(), 15, 5, 202.toByte(), 159.toByte(), 116, 36, 78, 229.toByte(), 245.toByte(), 245.toByte(), 43)
        val chingder_SHA256 = byteArrayOf(215.toByte(), 167.toByte(), 160.toByte(), 251.toByte(), 93, 126, 39, 49, 215.toByte(), 113, 233.toByte(), 72, 78, 188.toByte(), 222.toByte(), 247.toByte(), 29, 95, 12, 62, 10, 41, 72, 120, 43, 200.toByte(), 62, 224.toByte(), 234.toByte(), 105, 158.toByte(), 244.toByte())

        // The DER bytes are read from the Bundle that SslCertificate saves and parsed again into
        // an X509Certificate so they can be hashed.
        val state = SslCertificate.saveState(cert)
        val bytes = state.getByteArray("x509-certificate")
        var x509Certificate: X509Certificate?
        if (bytes == null) {
            x509Certificate = null
        } else {
            try {
                val certFactory = CertificateFactory.getInstance("x.509")
                x509Certificate = certFactory.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
            } catch (e: Exception) {
                return false
            }

        }
        var digestSHA256: ByteArray? = null
        try {
            // encoded is the DER form, so the digest covers the whole certificate rather than only
            // its public key.
            digestSHA256 = MessageDigest.getInstance("SHA-256").digest(x509Certificate!!.encoded)
        } catch (e: Exception) {
            return false
        }

        // Arrays.equals compares contents byte by byte; a match with any of the four digests
        // returns true at once.
        if (java.util.Arrays.equals(digestSHA256, robpem_SHA256)) {
            return true
        } else if (java.util.Arrays.equals(digestSHA256, robder_SHA256)) {
            return true
        } else if (java.util.Arrays.equals(digestSHA256, chingpem_SHA256)) {
            return true
        } else if (java.util.Arrays.equals(digestSHA256, chingder_SHA256)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Builds a title-less dialog whose transparent window holds only a large spinner, 200 by 200
     * px and centred; each call replaces loadingDialog with a new dialog.
     */
    fun showLoadingDialog() {
        loadingDialog = Dialog(this);
        loadingDialog?.window?.requestFeature(Window.FEATURE_NO_TITLE);
        loadingDialog?.setCancelable(true);

        val layout = RelativeLayout(this);
        layout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

        val spinner = ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        val params = RelativeLayout.LayoutParams(200, 200);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(spinner, params);

        loadingDialog?.window?.setContentView(layout, layout.layoutParams);
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        loadingDialog?.show();
    }

    /**
     * Hides and then dismisses the dialog but keeps the reference, so later calls from
     * onPageFinished, the SSL handler or onDestroy act on the same dialog again.
     */
    fun hideDialog() {
        if (loadingDialog != null) {
            loadingDialog?.hide();
            loadingDialog?.dismiss();
        }
    }

    /**
     * Requests finalization and a garbage collection, then deletes entries in filesDir and
     * cacheDir. Because the cutoff is the current time, every file last modified before this
     * moment qualifies for deletion.
     */
    override fun onStop() {
        super.onStop()
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        clearCacheFolder(filesDir, System.currentTimeMillis());
        clearCacheFolder(cacheDir, System.currentTimeMillis());
    }

    /**
     * Closes the dialog so it does not outlive the activity, then repeats the same cleanup that
     * onStop runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideDialog()
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        clearCacheFolder(filesDir, System.currentTimeMillis());
        clearCacheFolder(cacheDir, System.currentTimeMillis());
    }

    /**
     * Works depth-first: a subdirectory's contents are handled before its own timestamp check,
     * because File.delete removes only empty directories. Returns the number of entries removed;
     * for example, a subfolder holding two older files adds 2 from the recursion.
     */
    private fun clearCacheFolder(dir: File?, curTime: Long): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                // listFiles returns null for an unreadable directory; iterating it then throws
                // inside the try, and the catch keeps the count reached so far.
                for (child in dir.listFiles()) {
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, curTime)
                    }
                    // Only entries strictly older than curTime are deleted; a file modified in the
                    // same millisecond is kept.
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
