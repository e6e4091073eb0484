package yo.activity;

import android.widget.Toast;

import rs.lib.mp.Logger;

/**
 * Stand-in for the subscription purchase flow (store billing is not rebuilt): there is nothing to
 * buy from, so opening it only tells the user that purchases are unavailable, and the licence
 * stays unpaid.
 */
public class SubscriptionController {
    private final MainFragment fragment;

    public SubscriptionController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void onResume() {
    }

    public void dispose() {
    }

    /**
     * source tells which screen asked (0 = menu).
     */
    public void open(int source) {
        Logger.info("SubscriptionController", "open: source=" + source);
        Toast.makeText(fragment.getActivity(), "Purchases are not available", Toast.LENGTH_LONG).show();
    }
}
