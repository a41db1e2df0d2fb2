/*
 * Shows a short row of share targets chosen from a fixed list of package names, keeping only the
 * packages installed on the device. initApps must run before the list is displayed, because the
 * item count and view types are worked out from availableApps. With fewer than 4 installed apps, a
 * trailing "more" item is added after them; otherwise exactly 4 app items are shown. Taps on
 * either holder are reported through the adapter's Listener.
 */
package im.grouvi.app.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R

class ShareMenuAppsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onAppClick(app: String)
        fun onMoreAppsClick()
    }

    var listener: Listener? = null

    /**
     * Candidate packages, in display order.
     */
    private val apps = arrayOf(
            "com.facebook.katana",
            "com.whatsapp",
            "com.facebook.orca",
            "com.twitter.android",
            "org.telegram.messenger"
    )

    private val availableApps = mutableListOf<String>()
    private val MORE = 12
    private val APP = 13

    /**
     * Call once before the adapter is attached. A second call would append duplicates, because
     * availableApps is never cleared.
     */
    fun initApps(activity: Context) {
        loadExisitingApps(activity)
    }

    /**
     * MORE only when fewer than 4 apps exist and position is one past the last app. Example: with
     * 2 apps, positions 0 and 1 are APP and position 2 is MORE.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasEnoughApps() || position != availableApps.size) {
            return APP
        }
        return MORE
    }

    /**
     * Looking up the icon is used as an installed check; a missing package throws
     * NameNotFoundException and is skipped.
     */
    private fun loadExisitingApps(context: Context) {
        for (app in apps) {
            try {
                context.packageManager.getApplicationIcon(app)
                availableApps.add(app)
            }
            catch (exception: PackageManager.NameNotFoundException) {
                // App is not installed, skip it
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == APP) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bottom_share_app_item, parent, false)
            // The listener is read at creation time, so setting listener after holders exist does
            // not reach those holders.
            holder = AppViewHolder(view, this.listener)
        }
        else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bottom_share_app_item, parent, false)
            // Uses the same item layout as app entries; only its binding and click action differ.
            holder = MoreAppsViewHolder(view, this.listener)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == APP) {
            (holder as AppViewHolder).bind(availableApps[position])
        }
        else {
            (holder as MoreAppsViewHolder).bind()
        }
    }

    private fun hasEnoughApps(): Boolean {
        return availableApps.size >= 4
    }

    override fun getItemCount(): Int {
        // With 5 installed apps only the first 4 are shown; with 2 apps the count is 3, including
        // the more item.
        return if (hasEnoughApps()) 4 else availableApps.size + 1
    }

    open class AppViewHolder(
            view: View,
            val listener: Listener?)
        : RecyclerView.ViewHolder(view), View.OnClickListener {

        val imageView: ImageView = view.findViewById(R.id.view_holder_app_item_image)
        val titleView: TextView = view.findViewById(R.id.view_holder_app_item_title)

        /**
         * Package name of the bound app, reported on click.
         */
        var app = ""

        override fun onClick(v: View?) {
            listener?.onAppClick(app)
        }

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Fills the icon and label from the PackageManager for an app already confirmed as
         * installed.
         */
        fun bind(app: String) {
            this.app = app
            val packageManager = imageView.context.packageManager
            val info = packageManager.getApplicationInfo(app, PackageManager.GET_META_DATA)
            imageView.setImageDrawable(packageManager.getApplicationIcon(app))
            titleView.text = packageManager.getApplicationLabel(info)
        }
    }

    class MoreAppsViewHolder(view: View, listener: Listener?) : AppViewHolder(view, listener) {
        fun bind() {
            imageView.setImageResource(R.drawable.ic_more_horiz_black_24dp)
            imageView.setBackgroundResource(R.drawable.circle_bg)
            titleView.setText(R.string.more)
        }

        /**
         * Overrides the app click, so this item opens more apps instead of reporting a package.
         */
        override fun onClick(v: View?) {
            listener?.onMoreAppsClick()
        }
    }


}
