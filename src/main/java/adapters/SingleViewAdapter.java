/*
 * Wraps one existing view as a RecyclerView row; the count is one while visible and zero while
 * hidden.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One fixed view as a list's row: the reader's title row and its footer, the search's header and
 * footer (ToggleAdapter, HeaderAdapter). A hidden one is no row at all.
 */
public class SingleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final View view;
    private boolean visible = true;

    public SingleViewAdapter(View view) {
        this.view = view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view can have only one parent, so it is taken out of any former parent before the
        // RecyclerView adds it.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Nothing to bind: the view's content is set by whoever owns the view.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    public void setVisible(boolean visible) {
        // An unchanged value returns early, sparing a full redraw.
        if (this.visible == visible) return;
        this.visible = visible;
        notifyDataSetChanged();
    }
}
