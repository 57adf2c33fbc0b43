package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.a1_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * Each bound item shows its label. Clicks are forwarded only when holder.c() is non-null, and
 * focus sets the label's selected state.
 */
public class LocationSearchAdapter extends RowPresenter {
    public LocationSearchAdapter() {
        C(null);
    }

    private static void dispatchClick(RowPresenter.ViewHolder holder, a1_2 item, View clickedView) {
        if (holder.c() != null) {
            holder.c().a(holder, item.a(), holder, item);
        }
    }

    private static void dispatchFocusChange(RowPresenter.ViewHolder holder, View v, boolean hasFocus) {
        // This cast only holds for holders made by i(), which always builds a ResultViewHolder.
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.labelView.setSelected(hasFocus);
    }

    public static class ResultViewHolder extends RowPresenter.ViewHolder {
        public LocationSearchResultTextView labelView;
        ItemBridgeAdapter itemBridge;
        final LocationSearchAdapter owner;

        public ResultViewHolder(View view, LocationSearchAdapter parent) {
            super(view);
            // The inflated layout must contain R.id.location_label as a
            // LocationSearchResultTextView. Otherwise the cast fails or labelView stays null and
            // binding fails later.
            labelView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            owner = parent;
        }
    }

    class ResultItemBridge extends ItemBridgeAdapter {
        ResultViewHolder viewHolder;

        ResultItemBridge(ResultViewHolder holder) {
            super();
            viewHolder = holder;
        }

        private void onItemViewClick(ItemBridgeAdapter.ViewHolder ivh, View item) {
            if (viewHolder.c() != null) {
                viewHolder.c().a(
                        ivh.f(),
                        ivh.d(),
                        viewHolder,
                        viewHolder.f());
            }
        }

        @Override
        public void i(Presenter row, int position) {
        }

        @Override
        public void j(ItemBridgeAdapter.ViewHolder vh) {
            viewHolder.m(vh.itemView);
        }

        @Override
        public void k(ItemBridgeAdapter.ViewHolder vh) {
            if (ResultItemBridge.this.viewHolder.c() != null) {
                // The listener is attached only if the outer holder's c() is non-null at this
                // moment. A value that becomes non-null later adds none.
                vh.f().a.setOnClickListener(v -> onItemViewClick(vh, v));
            }
        }

        @Override
        protected void l(ItemBridgeAdapter.ViewHolder ivh) {
            View view = ivh.itemView;
            if (view instanceof ViewGroup) {
                TransitionHelper.s((ViewGroup) view, true);
            }
        }

        @Override
        public void n(ItemBridgeAdapter.ViewHolder vh) {
        }
    }

    @Override
    protected void A(RowPresenter.ViewHolder holder) {
        // itemBridge is only assigned in p(), so p() must have run for this holder before this
        // call.
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.itemBridge.g();
        super.A(holder);
    }

    @Override
    protected RowPresenter.ViewHolder i(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new ResultViewHolder(view, this);
    }

    @Override
    public void k(RowPresenter.ViewHolder holder, boolean selected) {

    }

    @Override
    protected void p(RowPresenter.ViewHolder holder) {
        super.p(holder);
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.itemBridge = new ResultItemBridge(viewHolder);
    }

    @Override
    public final boolean r() {
        return false;
    }

    @Override
    protected void u(RowPresenter.ViewHolder holder, Object item) {
        super.u(holder, item);
        a1_2 entry = (a1_2) item;
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.labelView.setText(entry.a().c());
        viewHolder.a
                .setOnClickListener(v -> dispatchClick(holder, entry, v));
        viewHolder.a
                .setOnFocusChangeListener((v, hasFocus) -> dispatchFocusChange(holder, v, hasFocus));
    }

    @Override
    protected void z(RowPresenter.ViewHolder holder) {

    }
}
