/*
 * Lays out and fills one landscape card in the organizer grid. The constructor inflates the card
 * layout into the view. `bindItem` then sets which badges, the title or download count, and the
 * night marker are visible from the item's landscape flags. It also records whether the card has a
 * bottom section. `setActivated` reads that flag to show the bottom section only on the activated
 * card, so it depends on `bindItem` having run first.
 */
package landscape.organizer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView as c_2
import app.landscape.organizer.LandscapeCardItem
import formatting.CountFormatter
import ui.ViewUtils
import yo.app.R

class LandscapeItemView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : c_2(context, attrs, defStyle) {
    /**
     * Recomputed on every bind; true only when the bound item has a title or count.
     */
    var hasBottomSection = false

    /**
     * Each getter runs a fresh `findViewById` on every access, and nested ones search inside their
     * parent container. So these only resolve after the layout is inflated in `init`.
     */
    private val bottomContainer: ViewGroup
        get() {
            return findViewById(R.id.bottom_container)
        }
    private val titleContainer: LinearLayout
        get() {
            return bottomContainer.findViewById(R.id.title_container)
        }
    private val title: TextView
        get() {
            return titleContainer.findViewById(R.id.text)
        }
    private val titleImage: ImageView
        get() {
            return titleContainer.findViewById(R.id.image)
        }
    val image: ImageView
        get() {
            return findViewById(R.id.image)
        }
    private val lockedContainer: ViewGroup
        get() {
            return findViewById(R.id.locked_container)
        }
    private val downloadsContainer: ViewGroup
        get() {
            return bottomContainer.findViewById(R.id.downloads_container)
        }
    private val downloadsCount: TextView
        get() {
            return downloadsContainer.findViewById(R.id.text)
        }
    private val lockedIcon: View
        get() {
            return lockedContainer.findViewById(R.id.iv_locked)
        }
    private val selectedIcon: View
        get() {
            return lockedContainer.findViewById(R.id.selected)
        }
    private val trialIcon: View
        get() {
            return lockedContainer.findViewById(R.id.trial)
        }
    private val nightContainer: ViewGroup
        get() {
            return findViewById(R.id.night_container)
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        isFocusableInTouchMode = true
    }

    /**
     * Visibility is set explicitly for every view on every call. This lets a recycled card rebound
     * with a different item carry no stale state. `bottomContainer` is the exception, because only
     * `setActivated` touches it.
     */
    fun bindItem(item: LandscapeCardItem) {
        val landscape = item.landscape
        // Reset first so a previous item's title or count cannot leave the flag set.
        hasBottomSection = false
        if (landscape.hasTitle) {
            hasBottomSection = true
            title.setText(landscape.title)
        }
        if (landscape.downloadCount != null) {
            hasBottomSection = true
        }

        ViewUtils.setVisible(titleImage, landscape.isTrial)

        // The badge container is shown if any one of the three badges could apply. Which icon
        // inside it shows is decided below, and a later step can override it.
        val hasLockedContainer = landscape.isTrial || landscape.isSelected || landscape.isLocked
        ViewUtils.setVisible(lockedContainer, hasLockedContainer)
        ViewUtils.setVisible(lockedIcon, landscape.isLocked)
        // Hidden unconditionally here, and shown only by the `isSelected` block at the end.
        ViewUtils.setVisible(selectedIcon, false)
        ViewUtils.setVisible(trialIcon, landscape.isTrial)
        // The trial badge wins over the lock. A landscape that is both trial and locked shows only
        // the trial icon.
        if (landscape.isTrial) {
            ViewUtils.setVisible(lockedIcon, false)
        }

        // A download count replaces the title. With a count of 1500, the title is hidden and the
        // formatted count is shown instead.
        ViewUtils.setVisible(downloadsContainer, landscape.downloadCount != null)
        ViewUtils.setVisible(title, landscape.downloadCount == null)
        if (landscape.downloadCount != null) {
            val k = landscape.downloadCount!!.toLong()
            ViewUtils.setVisible(title, false)
            downloadsCount.text = CountFormatter.formatCount(k)
        }

        ViewUtils.setVisible(nightContainer, landscape.hasNight)

        // Selection overrides everything above. Even a locked trial item shows only the selected
        // icon.
        if (landscape.isSelected) {
            ViewUtils.setVisible(lockedContainer, true)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(selectedIcon, true)
            ViewUtils.setVisible(trialIcon, false)
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // Checked each time activation changes. The bottom section appears only when the card is
        // activated and the last bind found a title or count.
        ViewUtils.setVisible(bottomContainer, hasBottomSection && activated)
    }
}
