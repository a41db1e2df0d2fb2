/*
 * Builds an ad view in code for a list row and adds it to the holder's root view, which must be a
 * FrameLayout for the cast to succeed. A single ad request is made when the holder is created, not
 * on each bind, so a reused holder keeps the ad it first loaded.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

class AdHolder(itemView: View, adUnitId: String) : RecyclerView.ViewHolder(itemView) {
    init {
        val publisherAdView = PublisherAdView(itemView.context)
        publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE, AdSize.BANNER)
        publisherAdView.adUnitId = adUnitId
        (itemView as FrameLayout).addView(publisherAdView)
        val adRequest = PublisherAdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build()
        publisherAdView.loadAd(adRequest)
    }
}
