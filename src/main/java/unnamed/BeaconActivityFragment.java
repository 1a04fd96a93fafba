/*
 * Shows and records a beacon's activity counter history. On creation it loads the stored rows for
 * the parent's MAC from ActivityLogDatabase, converts them with buildRows and hands them to an
 * ActivityListAdapter newest first. It also takes over the activity parser's callback, so each
 * packet recolors the background and updates activeCounter. Save appends the latest counter with
 * the current time in seconds and then reloads the list; Clear deletes this MAC's rows.
 * onDestroyView releases the parser only if its callback is still this fragment's.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class BeaconActivityFragment extends Fragment {
    private View rootView;
    private ActivityListAdapter adapter;
    private String mac;
    private ArrayList<HashMap<String, String>> entries = new ArrayList<>();
    /**
     * This stays null until the first activity packet arrives, and Save only writes a row once it
     * is set.
     */
    private String activeCounter = null;
    /**
     * This is kept so onDestroyView can check whether the parser still uses this fragment's
     * callback.
     */
    private DeviceRecordParser.ParseCallback activityListener;

    /**
     * Turns stored rows into display rows. The timestamp is in seconds and is multiplied by 1000
     * for milliseconds; a null timestamp formats as epoch 0. The delta is the counter minus the
     * previous row's counter: counters 100, 130, 125 give N/A, 30, -5. A counter that is not a
     * long throws NumberFormatException.
     */
    private ArrayList<HashMap<String, String>> buildRows(ArrayList<HashMap<String, String>> rawEntries) {
        ArrayList<HashMap<String, String>> builtEntries = new ArrayList<>();

        for(int i = 0; i < rawEntries.size(); i++) {
            HashMap<String, String> builtEntry = new HashMap<>();

            // The timestamp is shown as day.month.year followed by 24-hour hours and minutes.
            // DateTime(long) uses the device's default zone, while the stored seconds are taken in
            // UTC.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
            long timestamp;
            if(rawEntries.get(i).get("timestamp") != null) {
                timestamp = Long.parseLong(rawEntries.get(i).get("timestamp")) * (long) 1000;
            } else {
                timestamp = 0;
            }

            DateTime timestampObject = new DateTime(timestamp);
            String timestampString = timestampObject.toString(formatter);

            String counterString;

            // The first row has no earlier counter, so its delta is N/A and its counter is not
            // parsed.
            if(i == 0) {
                counterString = "N/A";
                builtEntry.put("mac", mac);
                builtEntry.put("timestamp", timestampString);
            } else {
                long curCounter = Long.parseLong(rawEntries.get(i).get("counter"));
                long prevCounter = Long.parseLong(rawEntries.get(i - 1).get("counter"));
                long counterDelta = curCounter - prevCounter;

                counterString = Long.toString(counterDelta);
                builtEntry.put("mac", mac);
                builtEntry.put("timestamp", timestampString);
            }

            builtEntry.put("delta", counterString);
            builtEntry.put("counter", rawEntries.get(i).get("counter"));

            builtEntries.add(builtEntry);
        }

        return builtEntries;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beacon_details_activity, container, false);
        this.adapter = new ActivityListAdapter(getActivity());

        // Without a "mac" argument, nothing is loaded and no parser callback is installed, so
        // Clear and Save then run with mac null.
        Bundle arguments = getParentFragment().getArguments();
        if (arguments != null && arguments.containsKey("mac")) {
            ActivityLogDatabase db = new ActivityLogDatabase(getContext());
            this.mac = arguments.getString("mac");
            entries = buildRows(db.getEntriesForMac(arguments.getString("mac")));

            // Reading entries from the end puts the last stored row at the top of the list: with 3
            // rows, indices 2, 1 and 0 are added in that order.
            for(int i = 0; i < entries.size(); i++) {
                adapter.addEntry(entries.get(entries.size() - i - 1));
            }

            // This takes over the shared parser callback. Each packet needs a String
            // "activestatus" and a Long "activecounter"; any status other than "active"
            // (ignoring case) gets the blue background.
            activityListener = new DeviceRecordParser.ParseCallback() {
                @Override
                public final void onResult(HashMap<String, Object> packet) {
                    String status = (String)packet.get("activestatus");

                    int drawable;

                    if(status.equalsIgnoreCase("active")) {
                        drawable = R.drawable.rectangle_translucent_green_gradient;
                    } else {
                        drawable = R.drawable.rectangle_translucent_light_blue_gradient;
                    }

                    rootView.setBackground(getActivity().getDrawable(drawable));

                    // The packet value must be a boxed Long. It is kept as a decimal string for
                    // the Save button.
                    activeCounter = Long.toString((long)packet.get("activecounter"));
                }
            };

            // The callback assigned here replaces any earlier one on the shared parser, and only
            // this fragment's MAC is registered as the key.
            DeviceRecordParser beaconParser = ((MainActivity)getActivity()).beaconScanner.activityParser;
            beaconParser.callback = activityListener;
            beaconParser.key = arguments.getString("mac");
            beaconParser.payloads.put(arguments.getString("mac"), null);
        }

        ListView list = rootView.findViewById(R.id.detailsActivityList);
        list.setAdapter(this.adapter);

        Button clearButton = rootView.findViewById(R.id.beaconActivityClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                ActivityLogDatabase db = new ActivityLogDatabase(getContext());
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                // This deletes only rows whose mac equals this MAC as written. The in-memory rows
                // and the adapter are then emptied to match.
                writableDatabase.delete("entries", "mac = ?", new String[]{mac});
                writableDatabase.close();

                entries.clear();
                adapter.clear();

                // Setting the adapter again makes the ListView rebuild its rows from the now-empty
                // adapter.
                ListView list = rootView.findViewById(R.id.detailsActivityList);
                list.setAdapter(adapter);
            }
        });

        Button saveButton = rootView.findViewById(R.id.beaconActivitySave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if(activeCounter != null) {
                    // The time is stored as seconds since the epoch, the unit that buildRows
                    // multiplies back by 1000. The int cast keeps values up to 2147483647.
                    DateTime timestamp = new DateTime(DateTimeZone.forID("UTC"));
                    String savedTimestamp = Integer.toString((int) (long) (timestamp.getMillis() / 1000));

                    ActivityLogDatabase db = new ActivityLogDatabase(getContext());

                    String savedMac = mac;
                    String savedCounter = activeCounter;

                    SQLiteDatabase writableDatabase = db.getWritableDatabase();
                    ContentValues data = new ContentValues();

                    data.put("mac", savedMac);
                    data.put("timestamp", savedTimestamp);
                    data.put("counter", Long.toString(Long.parseLong(savedCounter)));

                    writableDatabase.insert("entries", null, data);
                    writableDatabase.close();
                }

                // The list is reloaded from the database whether or not a row was saved, so Save
                // also refreshes the view.
                ActivityLogDatabase db = new ActivityLogDatabase(getContext());
                entries = buildRows(db.getEntriesForMac(mac));

                adapter.clear();

                for(int i = 0; i < entries.size(); i++) {
                    adapter.addEntry(entries.get(entries.size() - i - 1));
                }

                ListView list = rootView.findViewById(R.id.detailsActivityList);
                list.setAdapter(adapter);
            }
        });

        return rootView;
    }

    @Override
    public final void onDestroyView() {

        DeviceRecordParser beaconParser = ((MainActivity)super.getActivity()).beaconScanner.activityParser;

        // Only the owner releases the parser. If another fragment has installed its own callback,
        // it keeps its key and payloads.
        if(beaconParser.callback == activityListener) {
            beaconParser.payloads.clear();
            beaconParser.key = null;
            beaconParser.callback = null;
        }

        super.onDestroyView();
    }
}
