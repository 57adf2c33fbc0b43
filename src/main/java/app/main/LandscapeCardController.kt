/*
 * Opens a landscape's card in the organizer controller's host window, either from an id with an
 * optional comment or from a url whose fragment names the comment. Every entry point ends in
 * openLandscapeCard, which stores the id and comment in the fields and then shows the card from
 * them. Showing builds a selected organizer item, logs an analytics action and opens the landscape
 * with scroll and reply extras. Each show reads whichever organizer controller is current.
 */
package app.main

import analytics.Analytics
import android.net.Uri
import home.openLandscape
import catalog.LandscapeItem
import core.Logger
import reply.ReplyParams
import thumbnail.NativeThumbnailResolver
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    /**
     * The setter gets another JVM name so it does not clash with the explicit
     * setOrganizerController method below.
     */
    @set:JvmName("assignOrganizerController")
    var organizerController: LandscapeOrganizerController =
        landscapeOrganizerController
    private var parentId: String? = "parent 1"
    private var landscapeId: String =
        "http://landscape." + YoModel.getRootDomain() + "/l/634"

    companion object {
        /**
         * The organizer's item of the landscape [landscapeUri], listed in a category of its own.
         * Item name is the uri's last path segment, or the whole uri when there is none.
         */
        fun createLandscapeItem(landscapeUri: String): LandscapeItem {
            val item = LandscapeItem(landscapeUri)
            item.categoryId = "some other category"
            item.setSelected(true)
            item.name = Uri.parse(landscapeUri).lastPathSegment
                ?: landscapeUri
            // For example, a remote uri whose last segment is x gets the server photo thumbnail
            // for name x, and a uri that is neither remote nor native gets none.
            item.thumbnailUrl = if (LandscapeInfo.isRemote(landscapeUri)) {
                LandscapeServer.resolvePhotoThumbnailUrl(item.name)
            } else if (LandscapeInfo.isNative(landscapeUri)) {
                NativeThumbnailResolver.resolve(landscapeUri)
            } else {
                null
            }
            return item
        }
    }

    private fun showLandscapeCard() {
        val item: LandscapeItem = createLandscapeItem(this.landscapeId)
        // The map carries the scroll target, a middle-scroll flag and the reply parameters, all
        // handed to openLandscape.
        val scrollMap: MutableMap<String, Any> = HashMap()
        val replyParams: ReplyParams = ReplyParams(this.parentId, item)
        scrollMap.put("extra_scroll_to_landscape", this.landscapeId)
        scrollMap.put("extra_scroll_to_middle", true)
        scrollMap.put("reply_to_comment_params", replyParams.toMap())
        val attributes: MutableMap<String, Any> = HashMap()
        attributes.put("name", "view_landscape_card_open_landscape")
        Analytics.logEvent("action", attributes)
        organizerController.hostFragment.win.openLandscape(this.landscapeId, scrollMap)
    }

    fun openLandscapeCardByUrl(url: String) {
        // The parser throws IllegalStateException when the url has no fragment or no last path
        // segment.
        val parts: LandscapeUrlParts = parseLandscapeUrl(url)
        this.openLandscapeCard(parts.landscapeId, parts.comment)
    }

    fun openLandscapeCard(landscapeId: String, comment: String? = null) {
        Logger.i(
            "LandscapeCardController",
            "openLandscapeCard: " + landscapeId + ", comment=" + comment
        )
        this.landscapeId = landscapeId
        parentId = comment
        showLandscapeCard()
    }

    fun setOrganizerController(controller: LandscapeOrganizerController) {
        organizerController = controller
    }

    /** A comments url: the card of its landscape, replying to the comment in its fragment. */
    fun openComments(url: String) = openLandscapeCardByUrl(url)

    fun openLandscape(landscapeUrl: String, comment: String? = null) = openLandscapeCard(landscapeUrl, comment)

    /** A landscape url with a comment in its fragment: its card, replying to the comment. */
    fun openLandscapeUrl(url: String) = openLandscapeCardByUrl(url)
}
