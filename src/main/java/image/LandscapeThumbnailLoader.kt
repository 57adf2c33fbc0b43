package image

import android.content.Context
import android.widget.ImageView
import catalog.LandscapeItem
import com.squareup.picasso.Picasso
import images.Drawables
import rs.lib.mp.pixi.Vec2

/** Loads landscape thumbnails into image views, cropped to the thumbnail size. */
class LandscapeThumbnailLoader(private val context: Context) {
    private var thumbnailSize = Vec2(0f, 0f)

    fun setThumbnailSize(size: Vec2) {
        thumbnailSize = size
    }

    fun loadThumbnail(position: Int, item: LandscapeItem, view: ImageView) {
        val url = item.thumbnailUrl ?: return
        val request = Picasso.get().load(url).placeholder(Drawables.thumbnailPlaceholder).tag(this)
        if (thumbnailSize.x > 0 && thumbnailSize.y > 0) {
            request.resize(thumbnailSize.x.toInt(), thumbnailSize.y.toInt()).centerCrop()
        }
        request.into(view)
    }

    /** Cancels the loads still running when [cancelPending]; otherwise lets them finish. */
    fun dispose(cancelPending: Boolean) {
        if (cancelPending) Picasso.get().cancelTag(this)
    }
}
