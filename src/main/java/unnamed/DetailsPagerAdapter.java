/*
 * Serves a fixed list of pages to the details ViewPager in list order. Each page is titled by its
 * fragment class: Info, RSSI, Activity or Acceleration, or null for any other class.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

final class DetailsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    /**
     * The list is held by reference rather than copied.
     */
    public DetailsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only for positions it has no fragment for yet, so
        // these same instances are reused.
        return this.fragments.get(position);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        if(this.fragments.get(position) instanceof BeaconInfoFragment) {
            return "Info";
        } else if(this.fragments.get(position) instanceof RssiChartFragment) {
            return "RSSI";
        } else if(this.fragments.get(position) instanceof BeaconActivityFragment) {
            return "Activity";
        } else if(this.fragments.get(position) instanceof AccelerationChartFragment) {
            return "Acceleration";
        } else {
            return null;
        }
    }
}
