/*
 * Builds the Eddystone page with one spinner of URL scheme prefixes copied from
 * ConfigFrameBuilder.urlPrefixes. The last chosen prefix is restored from the activity's private
 * preferences into the public urlSchemePrefix field. Each new selection updates the field and
 * saves it under the same key.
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
import java.util.Collections;
import java.util.List;

public class EddystoneParamsFragment extends Fragment {
    public String urlSchemePrefix = "";
    public View rootView;
    /**
     * Lives on the instance, so it is filled only while empty, which keeps a recreated view from
     * appending the prefixes twice.
     */
    private final List<String> urlSchemePrefixOptions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.beacon_params_eddystone, container, false);
        } catch (Exception e) {
            Log.e("HomeFragment", "onCreateView", e);
            throw e;
        }

        ///// URL Scheme Prefix /////

        if (urlSchemePrefixOptions.size() == 0) {
            Collections.addAll(urlSchemePrefixOptions, ConfigFrameBuilder.urlPrefixes);
        }

        Spinner spinner = rootView.findViewById(R.id.paramsUrlSchemePrefixSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.custom_spinner_item, urlSchemePrefixOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The stored string is matched against the prefixes by exact text. With nothing saved the
        // value is "0", which is preselected only if some prefix equals "0"; the field takes "0"
        // either way.
        String value = getActivity().getPreferences(Context.MODE_PRIVATE).getString("mUrlSchemePrefixSpinnerValue", "0");
        spinner.setSelection(urlSchemePrefixOptions.indexOf(value));
        urlSchemePrefix = value; // default for select from dropdown
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                if (item != null) {
                    // The field and the saved preference get the prefix string exactly as the list
                    // holds it.
                    urlSchemePrefix = item.toString();// save as last
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mUrlSchemePrefixSpinnerValue", urlSchemePrefix);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return rootView;
    }

}
