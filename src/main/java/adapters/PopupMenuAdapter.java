/*
 * Fills each PowerMenu row with a PopupItem's icon and title. It inflates item_popup_menu only
 * when no recycled view is offered, then hands the filled view to MenuBaseAdapter.getView.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skydoves.powermenu.MenuBaseAdapter;

import biblia.de.estudio.reina.valera.R;
import util.PopupItem;

/** The rows of the readers' PowerMenu popup: icon and title. */
public class PopupMenuAdapter extends MenuBaseAdapter<PopupItem> {

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_popup_menu, viewGroup, false);
        }
        // The menu's items must be PopupItem objects, since getItem's result is cast without a
        // check.
        PopupItem item = (PopupItem) getItem(index);
        ((ImageView) view.findViewById(R.id.popup_icon)).setImageDrawable(item.getIcon());
        ((TextView) view.findViewById(R.id.popup_title)).setText(item.getTitle());
        return super.getView(index, view, viewGroup);
    }
}
