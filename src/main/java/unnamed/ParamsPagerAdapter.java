package unnamed;

import java.util.List;

/**
 * Pages come from the given list in its order. The list is kept as passed, so later changes to it
 * change the pages.
 */
public final class ParamsPagerAdapter extends cb {
    private final List<bs> fragments;

    public ParamsPagerAdapter(final bx fragmentManager, final List<bs> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int a() {
        return this.fragments.size();
    }

    @Override
    public bs a_4(final int position) {
        return this.fragments.get(position);
    }

    /**
     * The title is chosen by fragment type. Any other type gets null.
     */
    @Override
    public CharSequence a(final int position) {
        if (this.a_4(position) instanceof GeneralParamsFragment) {
            return "General";
        } else if (this.a_4(position) instanceof EddystoneParamsFragment) {
            return "Eddystone";
        } else if (this.a_4(position) instanceof ActivityParamsFragment) {
            return "Activity";
        } else if (this.a_4(position) instanceof AccelerationParamsFragment) {
            return "Acceleration";
        }

        return null;
    }

}
