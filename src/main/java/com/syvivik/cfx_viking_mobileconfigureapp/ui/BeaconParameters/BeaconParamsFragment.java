/*
 * Lets the user pick one of four beacon commands, named by the paramsTurnBeaconOn,
 * paramsTurnBeaconOff, paramsReadStatus and paramsWriteConfiguration strings, through four toggle
 * buttons that behave like a radio group. It also exposes the chosen command and the values
 * entered on four child parameter pages through the BeaconStatusSource getters. currentCommand and
 * commandActive are the shared state: handleToggle moves each toggle between a selected state and
 * an armed state, and refresh falls back to read status unless a command is armed. Each getter
 * scans the pager adapter for the first page of the type it needs and returns null if there is
 * none.
 */
package com.syvivik.cfx_viking_mobileconfigureapp.ui.BeaconParameters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import unnamed.AccelerationParamsFragment;
import unnamed.ActivityParamsFragment;
import unnamed.BeaconStatusSource;
import unnamed.EddystoneParamsFragment;
import unnamed.GeneralParamsFragment;
import unnamed.ParamsPagerAdapter;

public class BeaconParamsFragment extends Fragment implements BeaconStatusSource {
    private View rootView;
    private ParamsPagerAdapter pagerAdapter;

    /**
     * Holds the string of the selected command and is compared by value with getString results, so
     * it must always be set from the same string resources; onCreateView sets it to read status.
     */
    private String currentCommand = "";
    /**
     * True once the selected toggle has been tapped a second time (dark blue background); every
     * selection block resets it, and refresh reverts to read status only while it is false.
     */
    private boolean commandActive = false;

    private ToggleButton powerModeOnToggle;
    private ToggleButton powerModeOffToggle;
    private ToggleButton readStatusToggle;
    private ToggleButton configureToggle;

    /**
     * One listener is shared by all four toggles; handleToggle tells them apart by object
     * identity.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
            handleToggle(view, isChecked);
        }
    };

    /**
     * Runs a three-tap cycle per toggle. Example with read status selected: tap power-on, checked
     * true, selection block, light blue; tap again, unchecked while currentCommand matches and
     * commandActive is false, so it is re-checked and armed (dark blue); tap a third time,
     * unchecked while armed, so it is disarmed and handleToggle(readStatusToggle, true) selects
     * read status.
     */
    private void handleToggle(CompoundButton view, boolean isChecked) {
        // Unchecked events only act when they come from the toggle of the current command; the
        // others, including the ones raised by the setChecked(false) calls in the selection
        // blocks, end at the final else return.
        if (!isChecked) {
            if ((view == powerModeOnToggle) && Objects.equals(currentCommand, getString(R.string.paramsTurnBeaconOn))) {
                if (!commandActive) {
                    commandActive = true;

                    // setChecked from inside this toggle's own listener does not call the listener
                    // again (CompoundButton guards against that), so commandActive stays set.
                    powerModeOnToggle.setChecked(true);
                    powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_dark_blue);
                } else {
                    commandActive = false;

                    powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

                    // Re-enters with checked true to run the read status selection; afterwards
                    // this call still ends at the else return below, because view is not the
                    // configure toggle.
                    handleToggle(readStatusToggle, true);
                }
            }

            if ((view == powerModeOffToggle) && Objects.equals(currentCommand, getString(R.string.paramsTurnBeaconOff))) {
                if (!commandActive) {
                    commandActive = true;

                    powerModeOffToggle.setChecked(true);
                    powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_dark_blue);
                } else {
                    commandActive = false;

                    powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

                    handleToggle(readStatusToggle, true);
                }
            }

            // Tapping read status while it is selected re-checks it at once, so it has no armed
            // state and cannot be turned off by hand.
            if ((view == readStatusToggle) && Objects.equals(currentCommand, getString(R.string.paramsReadStatus))) {
                readStatusToggle.setChecked(true);
            }

            if ((view == configureToggle) && Objects.equals(currentCommand, getString(R.string.paramsWriteConfiguration))) {
                if (!commandActive) {
                    commandActive = true;

                    configureToggle.setChecked(true);
                    configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_dark_blue);

                    // Return skips the selection blocks, which would otherwise reset commandActive
                    // to false and undo the arming.
                    showParamsPager();

                    return;
                } else {
                    if (!commandActive) {
                        return;
                    }

                    commandActive = false;

                    configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

                    // Fall back to the read status selection below
                    view = readStatusToggle;
                }
            } else {
                // Ends every unchecked event that is not an armed configure toggle, including the
                // power and read status cases above once they have run.
                return;
            }
        }

        // Selection blocks run for checked events and for the configure fallback. currentCommand
        // is set before the other toggles are unchecked, so the unchecked callbacks that follow no
        // longer match it and return without side effects.
        if (view == powerModeOnToggle) {
            currentCommand = getString(R.string.paramsTurnBeaconOn);

            // Power commands take no parameters, so the pager is hidden, and hideParamsPager
            // closes the keyboard first.
            hideParamsPager();

            powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_light_blue);

            powerModeOffToggle.setChecked(false);
            powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            readStatusToggle.setChecked(false);
            readStatusToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            configureToggle.setChecked(false);
            configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            commandActive = false;
        }
        if (view == powerModeOffToggle) {
            currentCommand = getString(R.string.paramsTurnBeaconOff);

            hideParamsPager();

            powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_light_blue);

            powerModeOnToggle.setChecked(false);
            powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_grey);

            readStatusToggle.setChecked(false);
            readStatusToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            configureToggle.setChecked(false);
            configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            commandActive = false;
        }
        if (view == readStatusToggle) {
            currentCommand = getString(R.string.paramsReadStatus);

            hideParamsPager();

            readStatusToggle.setBackgroundResource(R.drawable.rectangle_gradient_light_blue);

            powerModeOnToggle.setChecked(false);
            powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            powerModeOffToggle.setChecked(false);
            powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            configureToggle.setChecked(false);
            configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            commandActive = false;
        }
        // Write configuration is the only selection that shows the parameter pager.
        if (view == configureToggle) {
            currentCommand = getString(R.string.paramsWriteConfiguration);

            showParamsPager();

            configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_light_blue);

            powerModeOnToggle.setChecked(false);
            powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            powerModeOffToggle.setChecked(false);
            powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

            readStatusToggle.setChecked(false);
            readStatusToggle.setBackgroundResource(R.drawable.rectangle_grey);

            commandActive = false;
        }
    }

    /**
     * INVISIBLE hides the pager but keeps its layout space; the keyboard is closed so no input
     * stays open for fields that can no longer be seen.
     */
    private void hideParamsPager() {
        hideKeyboard();

        rootView.findViewById(R.id.paramsPager).setVisibility(View.INVISIBLE);
    }

    private void showParamsPager() {
        rootView.findViewById(R.id.paramsPager).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no view in the activity has focus, because the window token comes from the
     * focused view.
     */
    private void hideKeyboard() {
        if (this.getActivity().getCurrentFocus() != null) {
            final InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.beacon_params_fragment, container, false);

        // Each cast needs these ids to be ToggleButtons in beacon_params_fragment.
        powerModeOnToggle = (ToggleButton) rootView.findViewById(R.id.paramsPowerModeOn);
        powerModeOffToggle = (ToggleButton) rootView.findViewById(R.id.paramsPowerModeOff);
        readStatusToggle = (ToggleButton) rootView.findViewById(R.id.paramsReadStatusToggle);
        configureToggle = (ToggleButton) rootView.findViewById(R.id.paramsConfigureToggle);

        // Default selection on start
        powerModeOnToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);
        powerModeOffToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);
        readStatusToggle.setBackgroundResource(R.drawable.rectangle_gradient_light_blue);
        configureToggle.setBackgroundResource(R.drawable.rectangle_gradient_grey);

        powerModeOnToggle.setOnCheckedChangeListener(checkedChangeListener);
        powerModeOffToggle.setOnCheckedChangeListener(checkedChangeListener);
        readStatusToggle.setOnCheckedChangeListener(checkedChangeListener);
        configureToggle.setOnCheckedChangeListener(checkedChangeListener);

        // Matches the read status highlight set above; the unchecked checks in handleToggle
        // compare against this value.
        currentCommand = getString(R.string.paramsReadStatus);

        // The pager starts hidden because read status is the first command.
        hideParamsPager();

        // The order of the adds fixes the pager positions 0 to 3: general, Eddystone,
        // acceleration, activity.
        final List<Fragment> fragments = new Vector<>();

        fragments.add(Fragment.instantiate(this.getActivity(), GeneralParamsFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), EddystoneParamsFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), AccelerationParamsFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), ActivityParamsFragment.class.getName(), null));

        pagerAdapter = new ParamsPagerAdapter(getChildFragmentManager(), fragments);
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.paramsPager);

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                // No implementation
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // No implementation
            }

            @Override
            public void onPageSelected(final int position) {
                // The page type, not its position, decides whether the keyboard is shown; the else
                // branch covers the only other page, acceleration.
                Fragment fragment = pagerAdapter.getItem(position);

                // Pages with text input bring up the keyboard
                if (fragment instanceof EddystoneParamsFragment ||
                        fragment instanceof ActivityParamsFragment ||
                        fragment instanceof GeneralParamsFragment) {
                    // rootView takes focus first so that showSoftInput has a focused view to open
                    // the keyboard for.
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    rootView.requestFocus();

                    if (imm != null) {
                        imm.showSoftInput(rootView, 0);
                    }
                } else {
                    hideKeyboard();
                }
            }
        });

        return rootView;
    }

    @Override
    public String getCommand() {
        return currentCommand;
    }

    @Override
    public HashMap<String, String> getUrlValues() {
        // Returns url, read live from the first Eddystone page's EditText, and schemeprefix from
        // its urlSchemePrefix field, or null when there is no Eddystone page.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof EddystoneParamsFragment) {
                EddystoneParamsFragment params = (EddystoneParamsFragment) fragment;
                HashMap<String, String> values = new HashMap<>();

                String url = ((EditText) params.rootView.findViewById(R.id.paramsUrl)).getText().toString();
                String schemePrefix = params.urlSchemePrefix;

                values.put("url", url);
                values.put("schemeprefix", schemePrefix);

                return values;
            }
        }

        return null;
    }

    @Override
    public void refresh() {
        // An armed command survives a refresh; otherwise the selection goes back to read status.
        if (!commandActive) {
            handleToggle(readStatusToggle, true);
        }

        // Clears the alias in both the general page's field and its text view, so a later getAlias
        // reads an empty string.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof GeneralParamsFragment) {
                GeneralParamsFragment params = (GeneralParamsFragment) fragment;

                TextView aliasView = (TextView) params.rootView.findViewById(R.id.paramsAlias);

                params.alias = "";
                aliasView.setText("");
            }
        }
    }

    /**
     * Registers this fragment as nfcManager.request before the superclass attach; the cast fails
     * if the host activity is not MainActivity.
     */
    @Override
    public void onAttach(final Context context) {
        ((MainActivity) context).nfcManager.request = this;

        super.onAttach(context);
    }

    @Override
    public String getTxPower() {
        // Returns the first general page's stored txPower field as it is, or null without such a
        // page; unlike getAlias it reads no view.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof GeneralParamsFragment) {
                GeneralParamsFragment params = (GeneralParamsFragment) fragment;

                return params.txPower;
            }
        }

        return null;
    }

    @Override
    public HashMap<String, String> getAccelerometerValues() {
        // Builds a map with the keys odr and fullscale from the first acceleration page's stored
        // fields.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof AccelerationParamsFragment) {
                AccelerationParamsFragment params = (AccelerationParamsFragment) fragment;
                HashMap<String, String> values = new HashMap<>();

                String odr = params.odr;
                String fullScale = params.fullScale;

                values.put("odr", odr);
                values.put("fullscale", fullScale);

                return values;
            }
        }

        return null;
    }

    /**
     * Returns the general page's calibratedTxPower, or null when the pager has no general page.
     */
    @Override
    public String getCalibratedTxPower() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof GeneralParamsFragment) {
                GeneralParamsFragment params = (GeneralParamsFragment) fragment;

                return params.calibratedTxPower;
            }
        }

        return null;
    }

    @Override
    public HashMap<String, String> getIntervalValues() {
        // Uses the same acceleration page as getAccelerometerValues, with the keys minmaxinterval
        // and rmsinterval.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof AccelerationParamsFragment) {
                AccelerationParamsFragment params = (AccelerationParamsFragment) fragment;
                HashMap<String, String> values = new HashMap<>();

                String minMaxInterval = params.minMaxInterval;
                String rmsInterval = params.rmsInterval;

                values.put("minmaxinterval", minMaxInterval);
                values.put("rmsinterval", rmsInterval);

                return values;
            }
        }

        return null;
    }

    @Override
    public String getAdvInterval() {
        // Returns the stored advInterval of the first general page, or null when there is none.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof GeneralParamsFragment) {
                GeneralParamsFragment params = (GeneralParamsFragment) fragment;

                return params.advInterval;
            }
        }

        return null;
    }

    @Override
    public HashMap<String, String> getActivityValues() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof ActivityParamsFragment) {
                ActivityParamsFragment params = (ActivityParamsFragment) fragment;
                HashMap<String, String> values = new HashMap<>();

                // When the activity page's view exists, the three fields are refreshed from its
                // EditTexts; otherwise the values stored last are sent.
                if (params.rootView != null) {
                    params.debounce = ((EditText) params.rootView.findViewById(R.id.paramsSetActivityDebounce)).getText().toString();
                    params.threshold = ((EditText) params.rootView.findViewById(R.id.paramsSetActivityThreshold)).getText().toString();
                    params.keepActive = ((EditText) params.rootView.findViewById(R.id.paramsSetActivityKeepActive)).getText().toString();
                }

                values.put("threshold", params.threshold);
                values.put("debounce", params.debounce);
                values.put("keepactive", params.keepActive);

                // With a threshold set, empty timings default to zero
                if (params.threshold.length() != 0) {
                    if (params.debounce.length() == 0) {
                        values.put("debounce", "0");
                    }

                    if (params.keepActive.length() == 0) {
                        values.put("keepactive", "0");
                    }
                }

                return values;
            }
        }

        return null;
    }

    @Override
    public String getAlias() {
        // Copies the alias text view's contents, when the view is found, into the general page's
        // alias field and returns that field; if the lookup finds nothing, the last stored alias
        // is returned.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);

            if (fragment instanceof GeneralParamsFragment) {
                GeneralParamsFragment params = (GeneralParamsFragment) fragment;

                TextView aliasView = (TextView) params.rootView.findViewById(R.id.paramsAlias);

                if (aliasView != null) {
                    params.alias = aliasView.getText().toString();
                }

                return params.alias;
            }
        }

        return null;
    }
}
