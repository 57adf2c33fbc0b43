/*
 * Presents leanback Rows as single-label location search results. createRowViewHolder inflates
 * location_search_result_item into a ResultViewHolder. initializeRowViewHolder gives that holder a
 * ResultItemBridge, which onUnbindRowViewHolder clears. onBindRowViewHolder writes the row
 * header's name into the label and installs click and focus listeners that route to dispatchClick
 * and dispatchFocusChange. The header presenter, the default select effect, freeze and
 * select-level changes are all switched off or left empty.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.Row;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * Each bound item shows its label. Clicks are forwarded only when holder.getOnItemViewClickedListener() is non-null, and
 * focus sets the label's selected state.
 */
public class LocationSearchAdapter extends RowPresenter {
    public LocationSearchAdapter() {
        // With no header presenter, a row has no separate header view, so its name appears only
        // through the label.
        setHeaderPresenter(null);
    }

    /**
     * Passes the row holder in both holder positions and the header item as the clicked item, so a
     * listener sees the whole row as its own item.
     */
    private static void dispatchClick(RowPresenter.ViewHolder holder, Row item, View clickedView) {
        if (holder.getOnItemViewClickedListener() != null) {
            holder.getOnItemViewClickedListener().onItemClicked(holder, item.getHeaderItem(), holder, item);
        }
    }

    private static void dispatchFocusChange(RowPresenter.ViewHolder holder, View v, boolean hasFocus) {
        // This cast only holds for holders made by createRowViewHolder(), which always builds a ResultViewHolder.
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.labelView.setSelected(hasFocus);
    }

    /**
     * The layout must contain location_label as a LocationSearchResultTextView. A different view
     * type fails the cast here, and a missing view leaves labelView null, which
     * onBindRowViewHolder then dereferences.
     */
    public static class ResultViewHolder extends RowPresenter.ViewHolder {
        public LocationSearchResultTextView labelView;
        /**
         * Assigned in initializeRowViewHolder and cleared, not replaced, on unbind, so one bridge
         * serves the holder across rebinds.
         */
        ItemBridgeAdapter itemBridge;
        final LocationSearchAdapter owner;

        public ResultViewHolder(View view, LocationSearchAdapter parent) {
            super(view);
            labelView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            owner = parent;
        }
    }

    /**
     * An item adapter tied to one ResultViewHolder. It forwards child item clicks to that holder's
     * listener, copies the row's activated state onto attached child views, and marks created
     * group views as transition groups.
     */
    class ResultItemBridge extends ItemBridgeAdapter {
        ResultViewHolder viewHolder;

        ResultItemBridge(ResultViewHolder holder) {
            super();
            viewHolder = holder;
        }

        /**
         * Reports the child's presenter holder and item together with the outer row holder and its
         * current row.
         */
        private void onItemViewClick(ItemBridgeAdapter.ViewHolder ivh, View item) {
            if (viewHolder.getOnItemViewClickedListener() != null) {
                viewHolder.getOnItemViewClickedListener().onItemClicked(
                        ivh.getViewHolder(),
                        ivh.getItem(),
                        viewHolder,
                        viewHolder.getRow());
            }
        }

        @Override
        public void onAddPresenter(Presenter row, int position) {
        }

        /**
         * Each child view that comes on screen picks up the row's current activated state, so
         * recycled views don't keep a stale one.
         */
        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
            viewHolder.syncActivatedStatus(vh.itemView);
        }

        @Override
        public void onBind(ItemBridgeAdapter.ViewHolder vh) {
            if (ResultItemBridge.this.viewHolder.getOnItemViewClickedListener() != null) {
                // The listener is attached only if the outer holder's getOnItemViewClickedListener() is non-null at this
                // moment. A value that becomes non-null later adds none.
                vh.getViewHolder().view.setOnClickListener(v -> onItemViewClick(vh, v));
            }
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder ivh) {
            View view = ivh.itemView;
            if (view instanceof ViewGroup) {
                TransitionHelper.setTransitionGroup((ViewGroup) view, true);
            }
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder vh) {
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        // itemBridge is only assigned in initializeRowViewHolder(), so initializeRowViewHolder() must have run for this holder before this
        // call.
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        // The bridge's items are cleared before the base unbind runs.
        viewHolder.itemBridge.clear();
        super.onUnbindRowViewHolder(holder);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root's layout_ attributes in the XML are not
        // applied.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new ResultViewHolder(view, this);
    }

    /**
     * Left empty: rows ignore freeze requests.
     */
    @Override
    public void freeze(RowPresenter.ViewHolder holder, boolean selected) {

    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        // The base initialization runs first, then the bridge is attached, so every holder this
        // presenter initializes has a non-null itemBridge.
        super.initializeRowViewHolder(holder);
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.itemBridge = new ResultItemBridge(viewHolder);
    }

    /**
     * Final and false, so no subclass can turn the default select dimming back on. Selection is
     * shown only through the label's selected state.
     */
    @Override
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        // Each bound item must be a Row with a non-null header item, or the cast or getName() call
        // fails.
        Row entry = (Row) item;
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.labelView.setText(entry.getHeaderItem().getName());
        // The listeners are replaced on each bind and capture this entry, so a recycled view
        // reports the row it currently shows.
        viewHolder.view
                .setOnClickListener(v -> dispatchClick(holder, entry, v));
        viewHolder.view
                .setOnFocusChangeListener((v, hasFocus) -> dispatchFocusChange(holder, v, hasFocus));
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {

    }
}
