/*
 * The demo's entry screen. Two EditTexts are prefilled with a sample URL and host name, and the
 * button sends their text as the "url" and "ip" extras to ResultActivity, which reads exactly
 * those keys.
 */
package com.alletia.cyriren.galvalio.demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import galvalio.demo.res.R

class TnetSampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quic_activity_main)
        val txt = findViewById<EditText>(R.id.urlText)
        txt.setText("https://cdn.example/sample/image.jpg")
        val txt2 = findViewById<EditText>(R.id.postText)
        txt2.setText("cdn.example")
        findViewById<Button>(R.id.load_button).setOnClickListener {
            // The text is read at click time, so edits made after onCreate are used.
            val url = txt.text.toString()
            val ip = txt2.text.toString()
            val intent = Intent(this@TnetSampleActivity, ResultActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("ip", ip)
            startActivity(intent)
        }
    }
}
