package unnamed;

import java.util.List;

/**
 * Pager-based implementation for switching fragments from a list
 */
public final class FragmentListPagerAdapter extends cb {
    /**
     * The list is held by reference, so changes to it change the pages; positions index straight
     * into it.
     */
    private final List<BaseFragment> fragments;

    public FragmentListPagerAdapter(bx manager, List<BaseFragment> list) {
        super(manager);
        this.fragments = list;
    }

    @Override
    public final int a() {
        return fragments.size();
    }

    @Override
    public final BaseFragment a_4(int position) {
        return fragments.get(position);
    }
}
