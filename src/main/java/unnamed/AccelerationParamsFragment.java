/*
 * Builds the accelerometer settings page with four spinners: RMS interval, min/max interval,
 * output data rate and full scale. Each spinner lists the decimal strings of an int array from
 * ConfigFrameBuilder. onCreateView inflates the layout, wires the RMS spinner itself and then
 * calls three setup helpers that repeat the same steps. Each spinner restores its last choice from
 * the activity's private preferences under its own key and copies that string into a public field.
 * On every later selection it updates the field and writes the new string back, so once the view
 * exists the fields hold the current choices for code outside the fragment.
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

public class AccelerationParamsFragment extends Fragment {
    /**
     * Option lists live on the fragment instance, so they outlast a recreated view and are filled
     * only while empty.
     */
    private final List<String> rmsOptions = new ArrayList<>();
    /**
     * Choices are kept as decimal strings; these initial values hold only until onCreateView
     * replaces them with the stored preference.
     */
    public String rmsInterval = "0";
    private final List<String> minMaxOptions = new ArrayList<>();
    public String minMaxInterval = "0";
    private final List<String> odrOptions = new ArrayList<>();
    public String odr = "1";
    private final List<String> fullScaleOptions = new ArrayList<>();
    public String fullScale = "2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        try {
            // An inflation failure is logged under this tag and rethrown, so the fragment fails
            // rather than returning a null view.
            rootView = inflater.inflate(R.layout.beacon_params_acceleration, container, false);
        } catch (Exception e) {
            Log.e("BeaconAccParamsFragment", "onCreateView", e);
            throw e;
        }

        ///// RMS INTERVAL /////
        if (rmsOptions.size() == 0) {
            // Guarded by the empty check because onCreateView can run again on the same instance;
            // without it each pass would append a second copy of every option.
            for (int i = 0; i < ConfigFrameBuilder.rmsIntervals.length; i++) {
                rmsOptions.add(Integer.toString(ConfigFrameBuilder.rmsIntervals[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsAccRmsIntervalSpinner);
        // The closed spinner uses the custom item layout and the open list uses the platform
        // dropdown layout, both bound to the same list object.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, rmsOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // With nothing saved under this key the value is "0".
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mAccRmsIntervalSpinnerValue", "0");
        // The stored string is matched by exact text, so it must look as Integer.toString wrote
        // the option, e.g. "10" and not "010"; indexOf gives -1 when no option matches.
        spinner.setSelection(rmsOptions.indexOf(value));
        // Set before the listener is attached, so the field reflects the stored choice even if no
        // selection event ever arrives.
        rmsInterval = value;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    // The item is the String from rmsOptions at that position, so the field and
                    // the saved preference get the same text the list holds.
                    rmsInterval = item.toString();
                    // save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mAccRmsIntervalSpinnerValue", rmsInterval);
                    // apply() queues the disk write instead of blocking the UI thread; the
                    // in-memory preference changes at once.
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ///// ODR /////
        setupOdrSpinner(rootView);


        // Each helper touches only its own list, spinner, field and preference key, so their order
        // does not change the result.
        setupFullScaleSpinner(rootView);
        setupMinMaxSpinner(rootView);
        return rootView;
    }

    /**
     * Same steps as the RMS spinner, for the min/max interval list, the minMaxInterval field and
     * the key "mAccMinMaxIntervalSpinnerValue".
     */
    private void setupMinMaxSpinner(View rootView) {
        if (minMaxOptions.size() == 0) {
            for (int i = 0; i < ConfigFrameBuilder.minmaxIntervals.length; i++) {
                minMaxOptions.add(Integer.toString(ConfigFrameBuilder.minmaxIntervals[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsAccMinMaxIntervalSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, minMaxOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mAccMinMaxIntervalSpinnerValue", "0");
        spinner.setSelection(minMaxOptions.indexOf(value));
        minMaxInterval = value;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    minMaxInterval = item.toString();
                    // save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mAccMinMaxIntervalSpinnerValue", minMaxInterval);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Same steps as the RMS spinner, for the data-rate list, the odr field and the key
     * "mAccmeterOdrSpinnerValue".
     */
    private void setupOdrSpinner(View rootView) {
        if (odrOptions.size() == 0) {
            for (int i = 0; i < ConfigFrameBuilder.odrValues.length; i++) {
                odrOptions.add(Integer.toString(ConfigFrameBuilder.odrValues[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsAccMeterOdrSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, odrOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The fallback is "0", not the field's initial "1", so with nothing saved the field ends
        // up "0".
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mAccmeterOdrSpinnerValue", "0");
        spinner.setSelection(odrOptions.indexOf(value));
        odr = value; // default for select from dropdown
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    odr = item.toString();
                    // save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mAccmeterOdrSpinnerValue", odr);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Same steps as the RMS spinner, for the full-scale list, the fullScale field and the key
     * "mAccmeterFsSpinnerValue".
     */
    private void setupFullScaleSpinner(View rootView) {
        if (fullScaleOptions.size() == 0) {
            for (int i = 0; i < ConfigFrameBuilder.fullscaleValues.length; i++) {
                fullScaleOptions.add(Integer.toString(ConfigFrameBuilder.fullscaleValues[i]));
            }
        }

        Spinner spinner = rootView.findViewById(R.id.paramsAccMeterFullScaleSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, fullScaleOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The fallback is "0", not the field's initial "2", so with nothing saved the field ends
        // up "0".
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mAccmeterFsSpinnerValue", "0");
        spinner.setSelection(fullScaleOptions.indexOf(value));
        fullScale = value; // default for select from dropdown
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    fullScale = item.toString();
                    // save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mAccmeterFsSpinnerValue", fullScale);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

}
