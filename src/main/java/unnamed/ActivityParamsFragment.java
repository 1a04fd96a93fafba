/*
 * Inflates the activity settings page and keeps its root view in a public field.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

public class ActivityParamsFragment extends Fragment {
    /**
     * These three public strings start empty, and no code in this class assigns them.
     */
    public String threshold = "";
    public String debounce = "";
    public String keepActive = "";
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // An inflation failure is logged and rethrown rather than returning no view.
            rootView = inflater.inflate(R.layout.beacon_params_activity, container, false);
        } catch (Exception e) {
            Log.e("ActFragment", "onCreateView", e);
            throw e;
        }

        return rootView;
    }

}
