/*
 * Drives the add-photo speed dial, which lives in the host activity's layout rather than in this
 * fragment's inflated view. doCreateView wires the dial's clicks and toggle changes to the parent
 * fragment's LandscapeOrganizerViewModel, then observes the view model's speed-dial state. Each
 * state shows or hides the dial and may rebuild its action items from the state's flags. Action
 * ids 0, 1 and 2 map to photo browsing, camera and folder browsing.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import n.e.host.HostFragment;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.CoverState;
import yo.host.ui.landscape.organizer.model.FilterFlags;

/**
 * Add photo speed dial
 */
public class SpeedDialFragment extends HostFragment {
    /**
     * Taken from the parent fragment's scope, so every caller using that scope gets this same
     * instance.
     */
    private LandscapeOrganizerViewModel landscapeViewModel;
    private SpeedDialView speedDialView;
    private SpeedDialTag pendingTag;

    public SpeedDialFragment() {
        setLogTag("SpeedDialFragment");
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The overlay and the dial are both looked up in the activity's view tree. The activity
        // layout must already contain them, or findViewById returns null and the setup calls below
        // fail.
        SpeedDialOverlayLayout overlayLayout = getActivity().findViewById(R.id.speedDialOverlay);
        landscapeViewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);
        speedDialView = getActivity().findViewById(R.id.speedDial);
        speedDialView.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDialView.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDialView.setOverlayLayout(overlayLayout);

        speedDialView.setOnActionSelectedListener(item -> {
            return onActionSelected(item);
        });
        speedDialView.getMainFab().setOnClickListener(v -> onMainFabClick(v));
        // Only toggle changes are reported: the open flag is forwarded to the view model as the
        // cover visibility.
        speedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean open) {
                landscapeViewModel.onCoverVisibilityChanged(open);
            }
        });

        // The observer is registered before refreshFabState is requested, so any state that call
        // publishes reaches onStateChanged.
        landscapeViewModel.getSpeedDialState().observe(this, flags -> onStateChanged(flags));
        landscapeViewModel.refreshFabState();

        return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        landscapeViewModel.onDiscoveryResume();
    }

    private void onStateChanged(FilterFlags state) {
        updateSpeedDial(state);
    }

    private void onMainFabClick(View v) {
        landscapeViewModel.onFabClick();
    }

    /**
     * The ids match those given to SpeedDialActionItem.Builder in updateSpeedDial: 0 Photos, 1
     * Camera, 2 Browse. Every branch returns false, which tells the library not to keep the dial
     * open after a choice.
     */
    private boolean onActionSelected(SpeedDialActionItem actionItem) {
        switch (actionItem.getId()) {
            case 0:
                landscapeViewModel.onBrowsePhotoClick();
                return false;
            case 1:
                landscapeViewModel.onCameraClick();
                return false;
            case 2:
                landscapeViewModel.onBrowseClick();
                return false;
            default:
                return false;
        }
    }

    /**
     * A null state leaves visibility untouched and just opens the dial. Example: enabled=true,
     * hidden=true, pinned=true, hasLock=false and isNew=true give a visible dial holding Browse
     * (id 2), then Camera (id 1).
     */
    private void updateSpeedDial(FilterFlags state) {
        if (state != null) {
            speedDialView.setVisibility(state.enabled ? View.VISIBLE : View.GONE);
        }
        // Only a state with hidden set (dial collapsed) rebuilds the action items; otherwise the
        // dial opens on the items it has and nothing is added.
        if (state == null || !state.hidden) {
            speedDialView.open();
            return;
        }
        // Clearing first keeps repeated states from stacking duplicate items.
        speedDialView.clearActionItems();
        if (state.pinned) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(2, R.drawable.ic_folder_white)
                    .setLabel(ErrorStrings.get("Browse"))
                    .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
                    .create());
        }
        if (state.hasLock) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(0, R.drawable.ic_photo_library)
                    .setLabel(ErrorStrings.get("Photos"))
                    .setFabBackgroundColor(state.sortOrder)
                    .create());
        }
        if (state.isNew) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(1, R.drawable.ic_photo_camera)
                    .setLabel(ErrorStrings.get("Camera"))
                    .setFabBackgroundColor(state.rowIndex)
                    .create());
        }

        // If the camera state has both showButtons and hidden set, the method returns here and
        // skips the close below. A null camera state, or either flag being false, falls through to
        // close(true).
        CoverState cameraState = landscapeViewModel.getCameraState().getValue();
        if (cameraState != null && cameraState.showButtons && cameraState.hidden) {
            if (pendingTag != null) {
                runWhenReady(() -> collapseSpeedDial());
            }
            return;
        }
        speedDialView.close(true);
    }

    private void runWhenReady(Runnable task) {
        if (pendingTag != null) {
            throw new NullPointerException();
        } else {
            if (task != null) {
                task.run();
            }
        }
    }

    private void collapseSpeedDial() {
        speedDialView.close(true);
    }

    private static class SpeedDialTag {
    }
}
