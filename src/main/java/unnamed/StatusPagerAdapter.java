package unnamed;

import java.util.List;

/**
 * Pages come from the given list in its order, kept as passed rather than copied.
 */
public final class StatusPagerAdapter extends cb {
    private final List<bs> fragments;

    public StatusPagerAdapter(final bx fragmentManager, final List<bs> fragments) {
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
     * The title depends on the fragment's type. A type not listed gets null.
     */
    @Override
    public CharSequence a(final int position) {
        if (this.a_4(position) instanceof GeneralStatusFragment) {
            return "General";
        } else if (this.a_4(position) instanceof EddystoneStatusFragment) {
            return "Eddystone";
        } else if (this.a_4(position) instanceof ActivityStatusFragment) {
            return "Activity";
        } else if (this.a_4(position) instanceof AccelerationStatusFragment) {
            return "Acceleration";
        }

        return null;
    }

}
