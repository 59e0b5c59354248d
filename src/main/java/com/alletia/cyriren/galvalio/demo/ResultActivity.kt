/*
 * A demo screen that fetches one resource through GalvaLioEngine, using the url and ip from the
 * launching intent, and shows it as an image together with the request timings. onCreate loads the
 * native library and sends a GET. The listener's onComplete then moves to the UI thread to fill
 * the three timing TextViews and decode the payload into R.id.quic_image. When the intent carries
 * no url, no request is sent and the screen stays empty.
 */
package com.alletia.cyriren.galvalio.demo

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alletia.common.log.Logger2
import com.tencent.tquic.impl.TnetConfig
import com.tencent.tquic.impl.TnetStats
import galvalio.demo.res.R
import galvalio.engine.GalvaLioEngine
import java.io.ByteArrayOutputStream

class ResultActivity : Activity() {
    private val bos = ByteArrayOutputStream()
    private val TAG = "ResultActivity"
    private val stats: TnetStats = TnetStats()

    private fun setImage(mImageView: ImageView, bitmap: Bitmap?) {
        mImageView.setImageBitmap(bitmap)
    }

    /**
     * The whole payload is decoded. decodeByteArray returns null for bytes that are not an image,
     * and that leaves the ImageView blank.
     */
    fun showImage(rspPayload: ByteArray) {
        val bm = BitmapFactory.decodeByteArray(rspPayload, 0, rspPayload.size)
        val mImageView = findViewById<View>(R.id.quic_image) as ImageView
        Log.i(TAG, "before setimage")
        runOnUiThread { setImage(mImageView, bm) }
        Log.i(TAG, "bytes:" + rspPayload.size)
    }

    /**
     * Shows the raw millisecond values from the stats argument, not from the stats field. It
     * touches views, so it must run on the UI thread.
     */
    @SuppressLint("SetTextI18n")
    fun showStats(stats: TnetStats) {
        findViewById<TextView>(R.id.connect_ms).text = "connect_ms : " + stats.mConnectMillis
        findViewById<TextView>(R.id.ttfb_ms).text = "ttfb_ms : " + stats.mTTfbMillis
        findViewById<TextView>(R.id.total_ms).text = "total_ms : " + stats.mCompleteMillis
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.result)
        val intent = intent
        val url = intent.getStringExtra("url")
        val ip = intent.getStringExtra("ip")
        // The native library must be loaded before any GalvaLioEngine call.
        System.loadLibrary("galvalio_jni")
        TnetConfig.Builder().setCongestionType(2).setConnectTimeoutMillis(6000)
            .setIdleTimeoutMillis(90000).setTotalTimeoutMillis(30000).setForceZeroRTT(true)
            .setUseSessionReuse(true).setIsCustom(false).build()
        val headers = hashMapOf<String, String>().apply {
            put(":method", "GET")
            put("openid", "1000000000000000001")
        }
        // ip may still be null at this point; it is handed to the engine as is.
        if (url != null) {
            GalvaLioEngine.getInstance().sendRequest(url, ip, null, headers,
                object : GalvaLioEngine.ResponseListener {
                    override fun onComplete(
                        stats: TnetStats, rspPayload: ByteArray, code: Int, message: String?
                    ) {
                        runOnUiThread {
                            showStats(stats)
                            showImage(rspPayload)
                        }
                    }

                    override fun onHeadersReceived(stats: TnetStats, header: String?) {
                        Logger2.log(TAG, "onResponseStart header:$header")
                    }

                })
        }
    }
}
