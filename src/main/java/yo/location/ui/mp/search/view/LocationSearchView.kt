/*
 * A search panel built on RelativeLayout: a text editor, back/voice/clear buttons, and progress,
 * error, no-results, hint and suggestion sections whose visibility follows the state property.
 * User actions become Signal fires (back, text change, voice, clear, retry) that an outside
 * controller handles, while the controller pushes results back through showItems, showError,
 * showNoResults and the item notification methods. bind must run first: it wires the listeners,
 * stores the geolocation model that every state change reads, moves the state from STATE_NOT_SET
 * to STATE_DEFAULT and creates the ad placement that showItems needs. keyboardVisibleState is the
 * view's own record of the keyboard, set by showKeyboard, editor taps, IME back and hideKeyboard.
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.Assertions
import com.google.android.material.button.MaterialButton
import config.AppConfig
import core.DebugFlags
import locationsearch.R
import core.Logger
import rs.lib.mp.event.EventListener
import ads.SearchAdPlacement
import state.BooleanState
import rs.lib.mp.event.Signal
import suggestion.ItemCallback
import suggestion.ItemsSource
import suggestion.SearchAdapter
import suggestion.ViewHolder
import app.thread.ThreadCheck as ThreadAssert
import yo.location.ui.mp.search.GeoLocationButtonModel
import yo.location.ui.mp.search.LocationSearchController
import yo.location.ui.mp.search.LocationSearchController.State
import yo.ui.view.EditTextWithBackListener

@SuppressLint("ClickableViewAccessibility")
class LocationSearchView : RelativeLayout {
    /**
     * Delegates with a default style of 0.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.attached = false
        this.keyboardVisibleState = BooleanState(false)
        this.voiceEnabled = false
        this.backEvent = Signal()
        this.textChangedEvent = Signal<String?>()
        this.voiceEvent = Signal()
        this.clearEvent = Signal()
        this.retryEvent = Signal<String?>()
        this.focusChanging = false
        this.personalizedAdsEnabled = false
        this.itemCallback = ItemCallback()
        // Runs for typed text and also for text set through setText, reset and clearEditor, so
        // each of those fires textChangedEvent too. Non-empty text swaps in the clear button, and
        // empty text brings back the voice button only when voice is enabled. Any change hides the
        // hint section.
        this.textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    showClearButton()
                } else {
                    updateVoiceButton()
                }
                hintSection.visibility = GONE
                textChangedEvent.fire(s.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        }
        // Records that the keyboard is gone when the IME back key closes it, so a later
        // hideKeyboard(true) does not act on a stale flag.
        this.editorBackListener = object : EditTextWithBackListener.OnEditTextImeBackListener {
            override fun onEditTextImeBack(ctrl: EditTextWithBackListener?, text: String?): Boolean {
                keyboardVisibleState.set(false)
                return false
            }
        }
        // Only the start of a user drag matters: if the tracked keyboard is up, it is forced
        // closed; settling and idle states are ignored.
        this.scrollListener = object : RecyclerView.OnScrollListener() {
            public override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        if (!keyboardVisibleState.get()) return
                        hideKeyboard(true)
                    }
                }
            }
        }
    }

    /**
     * Becomes true in bind; dispose and reset leave it unchanged.
     */
    val isAttached: Boolean
        get() = this.attached
    private var attached: Boolean

    val searchViewItemCallback: ItemCallback
        get() = this.itemCallback

    val keyboardVisibleState: BooleanState

    /**
     * Needs bind to have run, because geoLocationButtonModel is lateinit. The signals are cleared
     * before reset, so the empty-text change that reset makes reaches no subscriber. The ad
     * placement is closed and the current adapter released only if it is a SearchAdapter.
     */
    fun dispose() {
        this.geoLocationButtonModel.changeEvent.remove(this.geoLocationModelListener)
        (this.suggestionList.getAdapter() as? SearchAdapter)?.release()
        this.backEvent.clear()
        this.clearEvent.clear()
        this.textChangedEvent.clear()
        this.voiceEvent.clear()
        this.retryEvent.clear()
        this.itemCallback.clear()
        this.keyboardVisibleState.clear()
        this.searchHelper?.close()
        reset()
    }

    /**
     * The soft input is requested 100 ms later through the editor's message queue, and
     * keyboardVisibleState turns true only when that runnable actually runs.
     */
    fun showKeyboard() {
        ThreadAssert.assertThread()
        Logger.i("LocationSearchView", "showKeyboard:")
        editor.postDelayed(this.showKeyboardRunnable, 100L)
    }

    private val showKeyboardRunnable = Runnable {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 1)
        keyboardVisibleState.set(true)
    }

    /**
     * focusChanging holds the given value only while requestFocus runs and is false again
     * afterwards.
     */
    fun requestEditorFocus(set: Boolean) {
        this.focusChanging = set
        ThreadAssert.assertThread()
        editor.requestFocus()
        this.focusChanging = false
    }

    /**
     * Acts only when force is true and the tracked state says the keyboard is visible;
     * hideKeyboard(false) does nothing, and so does a keyboard shown outside the tracked paths.
     */
    fun hideKeyboard(force: Boolean) {
        Logger.d("LocationSearchView", "hideKeyboard: force=%b", java.lang.Boolean.valueOf(force))
        if (force && this.keyboardVisibleState.get()) {
            editor.clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editor.windowToken, 0)
            this.keyboardVisibleState.set(false)
        }
    }

    /**
     * The helper is kept so onBind in showItems can start drags on bound view holders.
     */
    fun setSuggestionsHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(this.suggestionList)
        this.suggestionsHelper = helper
    }

    var editorHint: String? = null
        set(hint) {
            field = hint
            editor.hint = hint
        }
        get() = field

    /**
     * The touch listener consumes every touch that reaches the layout itself, so touches do not
     * pass through to views behind it. The model must be assigned before the state assignment
     * below, since the state setter rebinds the geolocation button from it.
     */
    fun bind(controller: LocationSearchController) {
        this.attached = true
        setOnTouchListener { _, _ -> true }
        val backButton: ImageButton = backButton
        // Mirrors the back arrow for right-to-left layouts.
        if (context.resources.getBoolean(common.R.bool.is_rtl)) {
            backButton.rotationY = 180f
        }
        backButton.setOnClickListener { this@LocationSearchView.backEvent.fire(null) }
        voiceButton.setOnClickListener { this@LocationSearchView.voiceEvent.fire(null) }
        clearButton.setOnClickListener { this@LocationSearchView.resetState() }
        editorHint = controller.hint.value as String?
        this.geoLocationButtonModel = controller.geoLocationButtonModel
        bindGeoLocationButton(this.geoLocationButtonModel)
        this.geoLocationButtonModel.changeEvent.add(this.geoLocationModelListener)
        geoLocationButton.setOnClickListener { controller.onGeoLocationClick() }
        (geoLocationButton as MaterialButton).setIconPadding(
            context.resources.getDimensionPixelSize(common.R.dimen.button_icon_padding)
        )
        val layoutManager = LinearLayoutManager(getContext(), 1, false)
        suggestionList.setLayoutManager(layoutManager)
        suggestionList.addOnScrollListener(this.scrollListener)
        val retryButton = findViewById<Button>(R.id.retry_button)
        retryButton.setText(AppConfig.localize("Retry"))
        retryButton.setOnClickListener { retryEvent.fire(null) }
        errorMessage.setText(AppConfig.localize("Error"))
        editor.setOnClickListener { keyboardVisibleState.set(true) }
        editor.setOnEditTextImeBackListener(this.editorBackListener)
        editor.addTextChangedListener(this.textWatcher)
        editor.setOnFocusChangeListener(editor.getOnFocusChangeListener())
        // The first real transition from STATE_NOT_SET, so the setter runs in full: it hides all
        // sections and binds the geolocation button.
        state = State.STATE_DEFAULT
        // Reads personalizedAdsEnabled at this moment, so setPersonalizedAdsEnabled changes the
        // placement only when it is called before bind.
        this.searchHelper = SearchAdPlacement(this.personalizedAdsEnabled).apply {
            setName("locations")
            setMode(DebugFlags.mode)
        }
    }

    /**
     * Moves the cursor to the end of non-empty text; for example, "Paris" leaves the selection at
     * 5.
     */
    fun setText(text: String) {
        ThreadAssert.assertThread()
        editor.setText(text)
        if (text.isNotEmpty()) {
            editor.setSelection(editor.getText()?.length ?: 0)
        }
    }

    /**
     * The buttons are set before the text is cleared; the watcher then runs for the empty text and
     * keeps the voice button hidden when voice is disabled.
     */
    private fun clearEditor() {
        updateVoiceButton()
        editor.setText("")
    }

    private fun showClearButton() {
        voiceButton.visibility = GONE
        clearButton.visibility = VISIBLE
    }

    private fun showVoiceButton() {
        voiceButton.visibility = VISIBLE
        clearButton.visibility = GONE
    }

    /**
     * The clear button is always hidden here; the voice button follows voiceEnabled.
     */
    private fun updateVoiceButton() {
        voiceButton.visibility = if (voiceEnabled) VISIBLE else GONE
        clearButton.visibility = GONE
    }

    /**
     * The explicit hides after the state assignment are needed because the setter returns early
     * when the state is already STATE_DEFAULT. showItems can make the suggestions visible without
     * changing the state.
     */
    fun reset() {
        ThreadAssert.assertThread()
        hideKeyboard(true)
        editor.setText("")
        state = State.STATE_DEFAULT
        suggestionsSection.visibility = GONE
        separator.visibility = GONE
        updateVoiceButton()
    }

    /**
     * Each case sets all six sections' visibility. STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
     * changes none of them but is still stored and rebinds the geolocation button. The field is
     * written only after visibilities succeed, so an unknown value throws and leaves the old state
     * in place.
     */
    var state: State = State.STATE_NOT_SET
        set(value) {
            ThreadAssert.assertThread()
            Assertions.failIf(value == State.STATE_NOT_SET, "Invalid state")
            // Setting the same state again changes nothing, including the geolocation button and
            // any suggestions that showItems made visible.
            if (field == value) return
            when (value) {
                State.STATE_DEFAULT -> {
                    errorSection.visibility = GONE
                    progressSection.visibility = GONE
                    noResultsSection.visibility = GONE
                    suggestionsSection.visibility = GONE
                    hintSection.visibility = GONE
                    separator.visibility = GONE
                }

                State.STATE_ERROR -> {
                    errorSection.visibility = VISIBLE
                    progressSection.visibility = GONE
                    noResultsSection.visibility = GONE
                    suggestionsSection.visibility = GONE
                    hintSection.visibility = GONE
                    separator.visibility = VISIBLE
                }

                State.STATE_PROGRESS -> {
                    errorSection.visibility = GONE
                    progressSection.visibility = VISIBLE
                    noResultsSection.visibility = GONE
                    suggestionsSection.visibility = GONE
                    hintSection.visibility = GONE
                    separator.visibility = VISIBLE
                }

                State.STATE_NO_RESULTS -> {
                    errorSection.visibility = GONE
                    progressSection.visibility = GONE
                    noResultsSection.visibility = VISIBLE
                    suggestionsSection.visibility = GONE
                    hintSection.visibility = GONE
                    separator.visibility = VISIBLE
                }

                State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {}

                else -> throw IllegalArgumentException("Unknown state $value")
            }
            field = value
            bindGeoLocationButton(this.geoLocationButtonModel)
        }

    /**
     * The message is updated first, so a repeated error still shows new text even though the state
     * setter then returns early.
     */
    fun showError(s: String?) {
        ThreadAssert.assertThread()
        errorMessage.setText(s)
        state = State.STATE_ERROR
    }

    /**
     * The hint stays up until the next text change or the next state change hides it.
     */
    fun showHint(hint: String?) {
        hintSection.visibility = VISIBLE
        hintSection.findViewById<TextView>(R.id.hint_text).text = hint
    }

    /**
     * Builds a new adapter on every call, wrapping the given list without copying it, so later
     * notifications refer to that same list. Throws if bind has not created the ad placement.
     * Shows the suggestions without changing state.
     */
    fun showItems(aItems: List<*>) {
        Logger.d("LocationSearchView", "showItems: count=%d", aItems.size)
        ThreadAssert.assertThread()
        val itemList: ItemsSource = ItemList(aItems)
        val adapter: SearchAdapter?
        val suggestionHelper = this.searchHelper
        if (suggestionHelper == null) {
            throw IllegalStateException("Required value was null.")
        }
        adapter = SearchAdapter(this.itemCallback, suggestionHelper, itemList).apply {
            // Each bound holder is handed to the drag helper when one is set, and its animation is
            // switched on 100 ms later through the view's handler.
            onBind = { viewHolder: ViewHolder ->
                suggestionsHelper?.startDrag(viewHolder)

                // Enable the view holder's animation after a short delay.
                handler.postDelayed({ viewHolder.setAnimated(true) }, 100)
            }

        }
        suggestionList.setAdapter(adapter)
        suggestionsSection.visibility = VISIBLE
        separator.visibility = VISIBLE
    }

    /**
     * Returns -1 before any adapter is set, which tells "no list yet" apart from an empty list
     * (0).
     */
    val itemCount: Int
        get() {
            val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
            return adapter?.getItemCount() ?: -1
        }

    /**
     * Only notifies the list; the caller must already have reordered the underlying items.
     */
    fun onItemsSwapped(fromPosition: Int, toPosition: Int) {
        Logger.d("LocationSearchView", "swapItems: %d -> %d", fromPosition, toPosition)
        val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
        adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemChanged(index: Int) {
        ThreadAssert.assertThread()
        val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
        adapter?.notifyItemChanged(index)
    }

    /**
     * A negative index, such as -1, falls back to a full refresh instead of a single insert.
     */
    fun onItemInserted(index: Int) {
        if (index >= 0) {
            val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
            adapter?.notifyItemInserted(index)
        } else {
            val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
            adapter?.notifyDataSetChanged()
        }
    }

    fun onItemRemoved(index: Int) {
        val adapter: RecyclerView.Adapter<*>? = this.suggestionList.getAdapter()
        adapter?.notifyItemRemoved(index)
    }

    /**
     * Like showError: the message is written before the state switch, so it refreshes even when
     * the state is already STATE_NO_RESULTS.
     */
    fun showNoResults(text: String?) {
        ThreadAssert.assertThread()
        noResultsMessage.text = text
        state = State.STATE_NO_RESULTS
    }

    private var voiceEnabled: Boolean = false

    /**
     * Sets the voice button directly, whatever the editor holds; updateVoiceButton and the text
     * watcher read voiceEnabled afterwards.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        ThreadAssert.assertThread()
        voiceEnabled = enabled
        voiceButton.visibility = if (enabled) VISIBLE else GONE
    }

    /**
     * Order: the sections are hidden, then the editor is emptied (which fires textChangedEvent
     * with ""), then clearEvent fires.
     */
    fun resetState() {
        state = State.STATE_DEFAULT
        clearEditor()
        clearEvent.fire(null)
    }

    /**
     * Called from bind, from each model change event and from each stored state change; it reads
     * text and visibility from the given model.
     */
    fun bindGeoLocationButton(geoLocationButtonModel: GeoLocationButtonModel) {
        geoLocationButton.setText(geoLocationButtonModel.text)
        geoLocationButton.visibility =
            if (geoLocationButtonModel.isVisible) VISIBLE else GONE
    }

    /**
     * Each accessor looks its view up by id on every access; the geolocation button is searched
     * inside the suggestions section only.
     */
    private val editor: EditTextWithBackListener
        get() = findViewById<EditTextWithBackListener>(R.id.editor)
    private val backButton: ImageButton
        get() = findViewById<ImageButton>(R.id.back_button)
    private val clearButton: View
        get() = findViewById<View>(R.id.clear_button)
    private val voiceButton: View
        get() = findViewById<View>(R.id.voice_button)
    val geoLocationButton: Button
        get() = suggestionsSection.findViewById<Button>(R.id.geo_location_button)
    private val progressSection: View
        get() = findViewById<View>(R.id.progress_section)
    private val noResultsSection: View
        get() = findViewById<View>(R.id.no_results_section)
    private val noResultsMessage: TextView
        get() = noResultsSection.findViewById<TextView>(R.id.no_results_message)
    private val suggestionsSection: View
        get() = findViewById<View>(R.id.suggestions_section)
    private val suggestionList: RecyclerView
        get() = findViewById<RecyclerView>(R.id.suggestion_list)
    private val errorSection: View
        get() = findViewById<View>(R.id.error_section)
    private val hintSection: View
        get() = findViewById<View>(R.id.hint_section)
    private val errorMessage: TextView
        get() = findViewById<TextView>(R.id.error_message)
    private val separator: View
        get() = findViewById<View>(R.id.separator)

    /**
     * The back, voice and clear signals fire null; retryEvent also fires null despite its String?
     * type.
     */
    val backEvent: Signal<Any?>
    val textChangedEvent: Signal<String?>
    val voiceEvent: Signal<Any?>
    val clearEvent: Signal<Any?>
    val retryEvent: Signal<String?>
    private var focusChanging = false
    /**
     * Null until bind creates it; closed in dispose.
     */
    private var searchHelper: SearchAdPlacement? = null
    private var personalizedAdsEnabled = false

    /**
     * Takes effect only for the placement that a later bind creates.
     */
    fun setPersonalizedAdsEnabled(enabled: Boolean) {
        personalizedAdsEnabled = enabled
    }

    private val textWatcher: TextWatcher
    private val itemCallback: ItemCallback
    lateinit var geoLocationButtonModel: GeoLocationButtonModel
    private val editorBackListener: EditTextWithBackListener.OnEditTextImeBackListener
    private val scrollListener: RecyclerView.OnScrollListener
    /**
     * Ignores the event payload and rebinds from the stored model field.
     */
    private val geoLocationModelListener = object : EventListener<GeoLocationButtonModel?> {
        override fun onEvent(value: GeoLocationButtonModel?) {
            this@LocationSearchView.bindGeoLocationButton(
                this@LocationSearchView.geoLocationButtonModel
            )
        }
    }
    private var suggestionsHelper: ItemTouchHelper? = null

    /**
     * Exposes the given list to SearchAdapter as-is.
     */
    private class ItemList(private val list: List<*>) : ItemsSource {
        override fun getItems(): List<*> {
            return this.list
        }
    }

    companion object
}
