/*
 * Loads a Start.io banner for the mediation layer and relays the SDK's banner callbacks to the
 * adapter's listener. load initializes StartioAdapter, calls StartioUtils.update, works out a size
 * in dips and starts the Banner with bannerListener, and the loaded view then reaches the listener
 * through onReceiveAd. bannerAd serves both as the loaded ad and as the guard against a second
 * load, and destroy clears it.
 */
package com.zenvovel.ads.mediation.startio

import android.content.Context
import android.view.View
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerListener
import com.zenvovel.ads.AdError
import com.zenvovel.ads.extensions.pixelsToIntDips
import com.zenvovel.ads.mediation.BannerAdapter
import com.zenvovel.ads.models.Extras
import kotlin.Pair

/**
 * A [BannerAdapter] for providing Start.io Banner ads.
 */
internal class StartioBanner : BannerAdapter() {

    private var bannerAd: Banner? = null

    private val bannerListener = object : BannerListener {

        override fun onClick(view: View?) {
            logger.d("Banner clicked")
            listener?.onAdClicked()
        }

        override fun onFailedToReceiveAd(view: View?) {
            logger.d("Banner failed to load")
            // Every load failure is reported as NO_FILL, whatever the SDK's reason.
            listener?.onAdFailedToLoad(AdError.NO_FILL)
        }

        override fun onImpression(view: View?) {
            logger.d("Banner impression")
            listener?.onAdImpression()
        }

        override fun onReceiveAd(view: View?) {
            // A null view is dropped without any callback, because onAdLoaded is handed the view
            // itself.
            if (view == null) return
            logger.d("Banner loaded")
            listener?.onAdLoaded(view)
        }

    }

    override suspend fun load(context: Context, extras: Extras) {
        // Once a banner exists, later load calls do nothing until destroy resets bannerAd.
        if (bannerAd != null) return

        StartioAdapter.initialize(context, extras)
        StartioUtils.update(context)

        val (width, height) = getAdSize(context)
        val adPreferences = StartioUtils.getAdPreferences(context, extras)

        logger.d("Loading banner with tag ${adPreferences.adTag} (size $width x $height)")

        val bannerAd = Banner(context, adPreferences, bannerListener)
        bannerAd.loadAd(width, height)
        this.bannerAd = bannerAd
    }

    override fun destroy() {
        bannerAd = null
    }

    private fun getAdSize(context: Context): Pair<Int, Int> {
        val displayMetrics = context.resources.displayMetrics
        // A width or height of zero or less falls back to the screen size. For adSize 320x0 the
        // width stays 320, and the height comes from displayMetrics.heightPixels converted by
        // pixelsToIntDips.
        val width = adSize?.width?.takeIf { it > 0 } ?:
                pixelsToIntDips(context, displayMetrics.widthPixels)
        val height = adSize?.height?.takeIf { it > 0 } ?:
                pixelsToIntDips(context, displayMetrics.heightPixels)
        return width to height
    }

}
