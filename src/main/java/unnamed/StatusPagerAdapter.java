/*
 * Serves the status pages to a view pager from a list of fragments, in list order. Each page is
 * titled by the fragment's status class, and a fragment of any other class gets a null title.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class StatusPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is held, not copied, so count and pages follow later changes the caller makes to
     * it.
     */
    private final List<Fragment> fragments;

    public StatusPagerAdapter(final FragmentManager fragmentManager, final List<Fragment> fragments) {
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
        // Tested in this order; an unrecognised fragment falls through to the null title.
        if (this.getItem(position) instanceof GeneralStatusFragment) {
            return "General";
        } else if (this.getItem(position) instanceof EddystoneStatusFragment) {
            return "Eddystone";
        } else if (this.getItem(position) instanceof ActivityStatusFragment) {
            return "Activity";
        } else if (this.getItem(position) instanceof AccelerationStatusFragment) {
            return "Acceleration";
        }

        return null;
    }

}
