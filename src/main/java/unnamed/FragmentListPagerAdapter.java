/*
 * Serves pager pages straight from the given fragment list. The count and each position's fragment
 * come from that list, which is kept rather than copied, so later changes to it show up in the
 * pager.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager-based implementation for switching fragments from a list
 */
public final class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager manager, List<Fragment> list) {
        super(manager);
        this.fragments = list;
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }
}
