/*
 * Backs the activity log ListView with an in-memory list of string maps, one row per map, showing
 * each map's "timestamp", "counter" and "delta" values. Rows are appended with addEntry or dropped
 * with clear, and both notify the list. getView reuses recycled row views through a ViewHolder
 * kept in each view's tag.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityListAdapter extends BaseAdapter {

    /**
     * Rows are kept in display order, and BeaconActivityFragment adds them newest first. Each map
     * is stored as given rather than copied.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private final LayoutInflater inflater;

    public ActivityListAdapter(Activity context) {
        this.inflater = context.getLayoutInflater();
    }

    public final void clear() {
        this.items.clear();
        super.notifyDataSetChanged();
    }

    public final void addEntry(HashMap<String, String> item) {
        this.items.add(item);
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are cleared and added again.
        return position;
    }

    final class ViewHolder {
        TextView timestampView;
        TextView counterView;
        TextView deltaView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final View cellView;

        // Only a freshly inflated row looks up its three TextViews. A recycled convertView already
        // carries its holder in the tag, which avoids repeated findViewById calls while scrolling.
        if(convertView == null) {
            cellView = this.inflater.inflate(R.layout.beacon_details_activity_list_item, parent, false);
            holder = new ViewHolder();

            holder.timestampView = cellView.findViewById(R.id.detailsActivityTimestamp);
            holder.counterView = cellView.findViewById(R.id.detailsActivityCounter);
            holder.deltaView = cellView.findViewById(R.id.detailsActivityDelta);
            cellView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            cellView = convertView;
        }

        // A key missing from the map gives null, which TextView.setText shows as empty text.
        holder.timestampView.setText(items.get(position).get("timestamp"));
        holder.counterView.setText(items.get(position).get("counter"));
        holder.deltaView.setText(items.get(position).get("delta"));

        return cellView;
    }

}
