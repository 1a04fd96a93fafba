/*
 * Serves the settings pages to a view pager from a list of fragments, in list order. Each page is
 * titled by the fragment's class, and a fragment of any other class gets a null title.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class ParamsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is held, not copied, so the page count and contents follow any later change the
     * caller makes to it.
     */
    private final List<Fragment> fragments;

    public ParamsPagerAdapter(final FragmentManager fragmentManager, final List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(final int position) {
        return this.fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Tested in this order; a fragment matching none of the four classes falls through to
        // null.
        if (this.getItem(position) instanceof GeneralParamsFragment) {
            return "General";
        } else if (this.getItem(position) instanceof EddystoneParamsFragment) {
            return "Eddystone";
        } else if (this.getItem(position) instanceof ActivityParamsFragment) {
            return "Activity";
        } else if (this.getItem(position) instanceof AccelerationParamsFragment) {
            return "Acceleration";
        }

        return null;
    }

}
