/*
 * Binds one location row in a list: an info line (name, subtitle, distance), the weather title and
 * icon, the radio selection, a lock badge, and a day or night icon. A radio touch and a row click
 * both report the adapter position to the single listener set by setClickListener. Child views are
 * looked up by id on every access.
 */
package yo.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import weatherlist.LocationItem
import weatherlist.ProviderItem
import weatherlist.WeatherInfo

import units.UnitFormatter

import app.resources.IconConstants

import thumb.IconResources

import ui.ViewUtils

import yo.lib.mp.model.YoModel
import yo.app.R.id as IntPair

open class LocationViewHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        /**
         * Builds into the given builder after clearing it: name, then subtitle after a space, then
         * distance after " - ", each separator added only when text precedes it. Example: a name
         * with no subtitle and a distance gives "name - " followed by the formatted distance×1000;
         * a NaN distance is left out.
         */
        fun buildInfo(sb: SpannableStringBuilder, li: LocationItem): CharSequence {
            sb.clear()
            li.name?.let { sb.append(it) }
            val subtitle = li.subtitle
            if (subtitle != null) {
                if (sb.isNotEmpty()) sb.append(" ")
                sb.append(subtitle)
                // The bold span covers only the subtitle: it starts at the current length minus
                // the subtitle length.
                if (li.isBold) sb.setSpan(StyleSpan(Typeface.BOLD), sb.length - subtitle.length, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (!li.distance.isNaN()) {
                val distance = UnitFormatter.format("distance", li.distance * 1000, true)
                if (sb.isNotEmpty()) sb.append(" - ")
                sb.append(distance)
            }
            return sb
        }
    }

    private var clickListener: ((Int) -> Unit)? = null
    private val infoText: SpannableStringBuilder = SpannableStringBuilder()
    private fun onTouch(view: View, event: MotionEvent): Boolean {
        // Only ACTION_UP reports a click. Returning true consumes every touch, so the radio does
        // not toggle itself; its checked state comes from the item in bind.
        if (event.action == MotionEvent.ACTION_UP) clickListener?.invoke(bindingAdapterPosition)
        return true
    }

    private fun onRowClick(view: View) = clickListener?.invoke(bindingAdapterPosition)
    /**
     * Rebuilds the reused infoText for this item.
     */
    private fun updateInfo(li: LocationItem) {
        infoText.clear()
        buildInfo(infoText, li)
    }

    /**
     * Each of these getters calls findViewById on every access.
     */
    private val iconView: ImageView
        get() = itemView.findViewById(IntPair.icon)

    private val lockView: View
        get() = itemView.findViewById(IntPair.lock)

    private val placeholderView: View
        get() = itemView.findViewById(IntPair.placeholder)

    private val radioButton: RadioButton
        get() = itemView.findViewById(IntPair.radio)

    private val titleView: TextView
        get() = itemView.findViewById(IntPair.title)

    private val weatherIconView: ImageView
        get() = itemView.findViewById(IntPair.weatherIcon)

    /**
     * Picks the day or night icon constant.
     */
    private fun pickIconTint(day: Boolean): Int = if (day) IconConstants.iconDay else IconConstants.iconNight

    override fun bind(position: Int, item: ProviderItem) {
        super.bind(position, item)
        val li = item as LocationItem

        updateInfo(li)
        val infoView = getInfoView()
        // The info view is hidden when the built text is empty.
        var visible = infoText.isNotEmpty()
        ViewUtils.setVisible(infoView, visible)
        if (visible) infoView.text = infoText

        val info: WeatherInfo? = li.info
        // Title and icon show only when info has a non-blank title, and the placeholder only when
        // info is null, so info with a blank title shows none of them.
        visible = info != null && !info.title.isNullOrBlank()
        ViewUtils.setVisible(placeholderView, li.info == null)
        ViewUtils.setVisible(titleView, visible)
        ViewUtils.setVisible(weatherIconView, visible)
        info?.let {
            titleView.text = it.title
            // icon resource ids are consecutive, starting at the base id
            weatherIconView.setImageResource(IconResources.getBaseIconId() + it.iconName)
        }

        radioButton.isChecked = item.isChecked
        radioButton.setOnTouchListener { view, event -> onTouch(view, event) }
        itemView.setOnClickListener { view -> onRowClick(view) }
        // The lock badge shows for locked items unless the license is unlimited.
        visible = (item as LocationItem).isLocked && !YoModel.licenseManager.isUnlimited
        ViewUtils.setVisible(lockView, visible)
        // isNight false selects the day icon.
        itemView.let { iconView.setImageDrawable(ViewUtils.getDrawable(it, pickIconTint(!item.isNight))) }
    }

    /**
     * Passing null removes the listener, and then clicks report nothing.
     */
    fun setClickListener(l: ((Int) -> Unit)?) {
        clickListener = l
    }
}
