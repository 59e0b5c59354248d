/*
 * Lets the user choose one player for a home-screen widget, acting as its configuration screen.
 * onCreate reads the widget id, sets up the list and starts loadSupportList. The network reply
 * either fills SupportListAdapter through showPlayers or shows a tappable error view that retries.
 * A tap on a row, the close icon or leaving the screen all go through finishWithResult, which sets
 * the result intent, sends a refresh broadcast, reports the outcome and finishes. The last pick is
 * kept in MMKV under KEY_FOLLOW_VS_OPENID, and is read both to tick that player in the list and to
 * tell whether a new pick changed it.
 */
package com.alletia.cyriren.appwidget.pk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.pk.PK.PKPlayer
import com.alletia.cyriren.appwidget.pk.PK.PKSupportListReply
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.TDMReportUtil
import app.cyriren.util.MMKVUtil

class PkConfigActivity : Activity() {

    companion object {
        private const val TAG = "PkConfigActivity"
        /**
         * MMKV key of the openid last picked; it is written only after a tap on a row, in
         * showPlayers.
         */
        private const val KEY_FOLLOW_VS_OPENID = "follow_vs_openid"
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var loadingLayout: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: ViewGroup

    /**
     * Taken from the launching intent in onCreate; it stays INVALID_APPWIDGET_ID when the extra is
     * absent, which ends the screen at once.
     */
    private var appWidgetId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appWidgetId =
            intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Sets an OK result with the widget id before anything can fail, so the widget host gets
        // the id back however the screen ends; finishWithResult later replaces it with a result
        // that also carries an openid.
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)

        TDMReportUtil.report("pi", mapOf("name" to "pk_config"))

        // Any exception during setup is logged and the screen stays open; nothing here rethrows.
        try {
            setContentView(R.layout.activity_pk_config)
            Logger2.info(TAG,"request appWidgetId:$appWidgetId")
            // Checked after setContentView, so the layout is set even for a screen that closes at
            // once, while the list and the request are never set up.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish()
                return
            }

            recyclerView = findViewById(R.id.pk_user_list)
            val layoutManager = LinearLayoutManager(applicationContext)
            recyclerView.layoutManager = layoutManager
            DividerItemDecoration(recyclerView.context,layoutManager.orientation).let {
                recyclerView.addItemDecoration(it)
            }


            loadingLayout = findViewById(R.id.loading_layout)
            progressBar = findViewById(R.id.loading)
            errorView = findViewById(R.id.net_error_layout)

            findViewById<ImageView>(R.id.close_img).setOnClickListener { onCloseClicked(it) }
            // Pads the root view by the system window insets so the list and close icon stay clear
            // of the status and navigation bars; the insets are returned unconsumed for child
            // views.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->

                val systemBars = insets
                v.setPadding(
                    systemBars.systemWindowInsetLeft,
                    systemBars.systemWindowInsetTop,
                    systemBars.systemWindowInsetRight,
                    systemBars.systemWindowInsetBottom
                )
                insets
            }

            loadSupportList()
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.error(TAG, "", e)
        }
    }

    /**
     * Leaving the screen in any way ends it with no new pick. A pick or close has already
     * finished it (finish() leads here too), with its own result.
     */
    override fun onPause() {
        super.onPause()
        Logger2.info(TAG, "onPause")
        // A pick or close has already finished the screen with its result.
        if (!isFinishing) finishWithResult(null)
    }

    private fun onCloseClicked(view: View) {
        finishWithResult(null)
    }

    private fun onRetryClicked(view: View) {
        loadSupportList()
    }

    private fun loadSupportList() {
        showLoadingState(true)
        // Posts with no body; the callback chooses between the list and the error view from the
        // reply code and data.
        CoreNet.getInstance().post2(
            "widget/pk_support_list",
            null,
            object : INetCallback<PKSupportListReply> {
                override fun onResult(kod: Int, msg: String, data: PKSupportListReply?) {
                    Logger2.debug(TAG, "code:$kod data:${data?.pkPlayer?.size}")

                    // Only code 0 with a non-null list counts as success, and an empty list passes
                    // too, showing no rows. Every other case, including a null reply, shows the
                    // error view with retry.
                    if (kod == 0 && data != null && data.pkPlayer != null) {
                        showPlayers(data.pkPlayer!!)
                        // Runs after the adapter is set and hides both the loading layout and the
                        // error view, which clears the spinner.
                        showErrorState(false)
                    } else {
                        showErrorState(true)
                    }
                }
            },
            true
        )
    }

    /**
     * The error view is hidden in both cases, so a retry swaps the error view for the spinner.
     */
    fun showLoadingState(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.isIndeterminate = true
        errorView.visibility = View.GONE
    }

    fun showErrorState(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.visibility = View.GONE
        errorView.visibility = if (show) View.VISIBLE else View.GONE

        // The retry listener is set only when the view is shown; a later failure sets it again and
        // replaces the earlier one.
        if (show) {
            errorView.setOnClickListener { onRetryClicked(it) }
        }
    }

    fun showPlayers(pkPlayersata: List<PKPlayer>) {
        val selectOpenId = MMKVUtil.getString(KEY_FOLLOW_VS_OPENID, "")
        // Mark only the first player matching the last selection
        for (player in pkPlayersata) {
            if (player.openid == selectOpenId) {
                // The flag is set on the PKPlayer objects themselves, which the adapter reads when
                // it binds each row.
                player.selected = true
                break
            }
        }

        recyclerView.adapter = SupportListAdapter(pkPlayersata, object: SupportListAdapter.PlayerClickListener {
            override fun onPlayerClick(player: PKPlayer) {
                // Stored after finishWithResult has compared the pick with the last one.
                finishWithResult(player)
                MMKVUtil.putString(KEY_FOLLOW_VS_OPENID, player.openid)
            }
        })
    }

    private fun finishWithResult(player: PKPlayer?) {
        val selectOpenId = MMKVUtil.getString(KEY_FOLLOW_VS_OPENID)
        val newSelectOpenId = player?.openid
        var change = false

        // change is false only when a player was picked and its openid equals the stored non-empty
        // one. For example, with "a" stored, a tap on "a" reports code "0". A tap on "b", or a
        // close or leave with player null, reports code "1".
        if (!newSelectOpenId.isNullOrEmpty() && selectOpenId.isNotEmpty() && selectOpenId == newSelectOpenId) {
            change = false
        } else {
            change = true
        }

        try {

            val resultValue = Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("openid", newSelectOpenId ?: selectOpenId)
            setResult(RESULT_OK, resultValue)

            // Asks UserActionReceiver to refresh the widget data, tagged with this screen as its
            // source; it is sent on a close as well as on a pick.
            val bgIntent = Intent(applicationContext, UserActionReceiver::class.java).apply {
                action = "com.alletia.cyriren.refresh_data"
                putExtra("from", "pk_config")
            }

            Logger2.info(TAG, "notify refresh widget, openid:$newSelectOpenId, last select openid:$selectOpenId")
            sendBroadcast(bgIntent)

       } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.error(TAG, "", e)
        } finally {
           TDMReportUtil.report("ei", mapOf(
               "name" to "config_result",
               "code" to if (change) "1" else "0"
           ))
           finish()
        }

    }

    /**
     * Shows each player's nickname, avatar and a tick on the selected one, and hands taps back
     * through PlayerClickListener.
     */
    class SupportListAdapter(private val players: List<PKPlayer>, private val clickListener: PlayerClickListener)
        : RecyclerView.Adapter<SupportListAdapter.PlayerViewHolder>() {

        interface PlayerClickListener {
            fun onPlayerClick(player: PKPlayer)
        }

        inner class PlayerViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            val nickText: TextView = view.findViewById(R.id.support_nick_txt)
            val avatarImage: ImageView = view.findViewById(R.id.support_avatar_img)
            val selectedImage: ImageView = view.findViewById(R.id.selected_img)
            /**
             * The app context and the radius lookup are done once per holder, not on every bind.
             */
            val appContext: Context = view.context.applicationContext
            val avatarRadius: Int = appContext.resources.getDimensionPixelSize(R.dimen.vs_user_header_radius)

            private var boundPlayer: PKPlayer? = null

            init {
                view.setOnClickListener(this)
            }

            /**
             * Called from onBindViewHolder, so a recycled holder reports the player of the row it
             * now shows.
             */
            fun bindPlayer(player: PKPlayer) {
                this.boundPlayer = player
            }

            override fun onClick(v: View) {
                // A holder is shown only after a bind, which sets boundPlayer before any tap can
                // arrive.
                clickListener.onPlayerClick(boundPlayer!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
            return PlayerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.support_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return players.size
        }

        override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
            val player = players[position]
            holder.nickText.text = player.nickname
            holder.bindPlayer(player)
            // Set in both directions because holders are reused; setting it only for the selected
            // player would leave ticks on recycled rows.
            holder.selectedImage.visibility = if (player.selected) View.VISIBLE else View.GONE

            // Loads with the application context, so the request is not tied to this activity.
            // RGB_565 uses two bytes a pixel instead of four. CenterCrop runs before
            // RoundedCorners, so the corners fall on the cropped edge, and the error drawable
            // shows when the avatar fails to load.
            Glide.with(holder.appContext)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(player.avatar)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(
                    CenterCrop(),
                    RoundedCorners(holder.avatarRadius)
                )
                .error(holder.appContext.resources.getDrawable(R.drawable.ic_head_load_error))
                .into(holder.avatarImage)
        }
    }
}
