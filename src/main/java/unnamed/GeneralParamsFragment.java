/*
 * Builds the general settings page with three spinners: TX power from
 * ConfigFrameBuilder.offsetsDb, calibrated TX power from 0 down to -40, and advertising interval
 * from ConfigFrameBuilder.intervalsMs. Each spinner restores its last choice from the activity's
 * private preferences under its own key into a public string field. Each later selection
 * overwrites the field and saves it back, so the fields hold the current choices once onCreateView
 * has run.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.ArrayList;
import java.util.List;

public class GeneralParamsFragment extends Fragment {

    public String txPower = "";
    public String calibratedTxPower = "";
    public String advInterval = "";
    /**
     * No code in this class assigns activeSlots or alias, so they keep their initial values.
     */
    public String activeSlots = "";
    public String alias;
    public View rootView;

    ///// TX POWER /////
    private final List<String> txPowerOptions = new ArrayList<>();
    ///// Calibration /////
    private final List<String> calibratedTxPowerOptions = new ArrayList<>();
    ///// Adv interval /////
    private final List<String> advIntervalOptions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.beacon_params_general, container, false);
        } catch (Exception e) {
            Log.e("HomeFragment", "onCreateView", e);
            throw e;
        }

        ///// TX POWER /////
        if (txPowerOptions.size() == 0) {
            // Guarded so a second onCreateView on the same instance does not append every offset
            // again.
            for (int i = 0; i < ConfigFrameBuilder.offsetsDb.length; i++) {
                txPowerOptions.add(Integer.toString(ConfigFrameBuilder.offsetsDb[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsTxPowerSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, txPowerOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // With nothing saved the value is "0". Selection is by exact string match against the
        // Integer.toString forms, and indexOf gives -1 when nothing matches.
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mTxPowerSpinnerValue", "0");
        spinner.setSelection(txPowerOptions.indexOf(value));
        // Set before the listener is attached, so the field holds the stored choice even if no
        // selection event fires.
        txPower = value; // default for select from dropdown
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    // The field takes the list's own string, and the same text is saved, so the
                    // next restore matches it exactly.
                    txPower = item.toString();// save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mTxPowerSpinnerValue", txPower);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Add the calibrated tx power as well, 0 to -40 in steps of 1
        setupCalibratedTxPowerSpinner(rootView);

        ///// ADV INTERVAL /////
        setupAdvIntervalSpinner(rootView);

        return rootView;
    }

    /**
     * Same steps as the TX power spinner, for the interval list, the advInterval field and the key
     * "mAdvIntervalSpinnerValue", with fallback "0".
     */
    private void setupAdvIntervalSpinner(View rootView) {
        if (advIntervalOptions.size() == 0) {
            for (int i = 0; i < ConfigFrameBuilder.intervalsMs.length; i++) {
                advIntervalOptions.add(Integer.toString(ConfigFrameBuilder.intervalsMs[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsAdvIntervalSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, advIntervalOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mAdvIntervalSpinnerValue", "0");
        spinner.setSelection(advIntervalOptions.indexOf(value));
        advInterval = value;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    advInterval = item.toString();
                    // save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mAdvIntervalSpinnerValue", advInterval);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setupCalibratedTxPowerSpinner(View rootView) {
        if (calibratedTxPowerOptions.size() == 0) {
            // Counts down while i > -41, giving 41 entries "0", "-1", …, "-40".
            for (int i = 0; i > -41; i--) {
                calibratedTxPowerOptions.add(Integer.toString(i));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsCalibratedTxPowerSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, calibratedTxPowerOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The fallback "-5" is in the list at index 5, so on first use "-5" is preselected and
        // stored in the field.
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mCalibratedTxPowerSpinnerValue", "-5");
        spinner.setSelection(calibratedTxPowerOptions.indexOf(value));
        calibratedTxPower = value;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    calibratedTxPower = item.toString();// save as last
                    // apply() queues the disk write so the selection callback returns at once.
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mCalibratedTxPowerSpinnerValue", calibratedTxPower);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
