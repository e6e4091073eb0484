/*
 * TV entry point for the landscape organizer. It shows LandscapeOrganizerFragment2 in its
 * container, passing the intent extras on as the fragment's arguments, and observes the card
 * loader of the activity-scoped view model. When that loader yields card extras, they are written
 * into a result intent returned with RESULT_OK, and the activity finishes. Observation starts
 * either when the new fragment attaches or, if the container already holds a fragment, directly in
 * doCreate.
 */
package yo.tv.landscapes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import n.e.host.HostActivity;

import rs.lib.mp.event.CallbackAdapter;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.organizer.LandscapeOrganizerFragmentViewModel;
import yo.host.ui.landscape.organizer.model.LandscapeExtras;

/** Tv landscapes organizer activity */
public final class TvLandscapeOrganizerActivity extends HostActivity<LandscapeOrganizerFragment2> {

    public TvLandscapeOrganizerActivity() {
        // Reads the main controller from the shared Host instance, which must exist when this
        // activity is constructed.
        super(Host.getInstance().mainController, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tv_landscape_organizer_activity);
        // the fragment is already added, so observe the view model right away
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            observeViewModel();
        }
    }

    @Override
    protected LandscapeOrganizerFragment2 doCreateFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment2 fragment = new LandscapeOrganizerFragment2 ();
        fragment.setArguments(getIntent().getExtras());
        // Observation waits for the fragment's attach event rather than starting here.
        fragment.onAttached.add(CallbackAdapter.create(new Function1() {
            @Override
            public Object invoke(Object o) {
                TvLandscapeOrganizerActivity.onFragmentAttached(TvLandscapeOrganizerActivity.this);
                return Unit.INSTANCE;
            }
        }));
        return fragment;
    }

    public static final void onFragmentAttached(TvLandscapeOrganizerActivity activity) {
        activity.observeViewModel();
    }

    private void observeViewModel() {
        // Same ViewModelProvider owner as the browse fragment uses, so both work with one view
        // model instance.
        ViewModel viewModelBase = new ViewModelProvider(this).get(LandscapeOrganizerFragmentViewModel.class);
        LandscapeOrganizerFragmentViewModel viewModel = (LandscapeOrganizerFragmentViewModel) viewModelBase;
        viewModel.cardLoader().observe(this, cardExtras -> onResultReady(this, (LandscapeExtras) cardExtras));
    }

    private static void onResultReady(TvLandscapeOrganizerActivity activity, LandscapeExtras cardExtras) {
        Intent output = new Intent();
        // Each card result ends the activity; the caller receives exactly the extras that
        // writeExtras puts into the intent.
        cardExtras.writeExtras(output);
        activity.setResult(Activity.RESULT_OK, output);
        activity.finish();
    }
}
