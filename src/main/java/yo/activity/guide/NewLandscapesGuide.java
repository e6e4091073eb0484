/*
 * Drives the "new landscapes added" flow. launch either goes straight to a LandscapeDiscoveryGuide
 * or, when showDialogFirst is set, first shows a dialog hosting the new-landscapes fragment. When
 * the dialog shows, it obtains the NewLandscapeViewModel of the fragment in
 * R.id.fragment_container and listens for the item list and for the user's selection. A selection,
 * OK, or cancel picks a scroll target and opens the discovery guide. This guide finishes when that
 * guide finishes, or when the dialog is dismissed. onDestroy hands the outcome to the view model
 * so shown items get marked notified.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import lib.android.util.ListUtil;

import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.MpRunnable;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.model.LocationLandscapeUtil;

public class NewLandscapesGuide extends Guide {
	private Dialog dialog;
	private Button okButton;
	/**
	 * Becomes the discovery guide's scrollToMiddle.
	 */
	private boolean isNewLandscape;
	private String scrollToLandscape;
	/**
	 * Suppresses the empty-list report. It is also passed to onGuideFinish as its cancelled flag.
	 */
	public boolean silent;
	public boolean showDialogFirst = false;
	private NewLandscapeViewModel viewModel;
	/**
	 * Fires when the fragment selects an item. The item's category decides whether the pick came
	 * from the shared "newww" bucket.
	 */
	private LibEventListener<LandscapeItem> landscapeSelectListener = new LibEventListener<LandscapeItem>() {
		@Override
		public void onEvent(LandscapeItem e) {
			dialog.dismiss();
			NewLandscapesGuide.this.scrollToLandscape = e.landscapeId;
			final String id = e.category;
			// Looks up the item's category in the current list by its id.
			CategoryViewItem category = ListUtil.find(viewModel.landscapeItems.getValue(), new ListUtil.Predicate<CategoryViewItem>() {
				@Override
				protected boolean test() {
					return ((CategoryViewItem) item).id.equals(id);
				}
			});
			isNewLandscape = category.id.equals("newww");
			openCollectionsGuide();
		}
	};
	/**
	 * Closes the dialog when the composed list is empty. Otherwise it reveals and enables OK.
	 */
	private LibEventListener<List<CategoryViewItem>> itemsListener = new LibEventListener<List<CategoryViewItem>>() {
		@Override
		public void onEvent(List<CategoryViewItem> items) {
	        if (!silent) {
	            PathUtils.reportIf(items.isEmpty(), "No new items found");
	        }

	        if (items.isEmpty()) {
	            dialog.dismiss();
		        return;
	        }

	        //new landscape group found, enable the button
	        okButton.setVisibility(View.VISIBLE);
	        okButton.setEnabled(true);
		}
	};

	public NewLandscapesGuide(GuideHost host) {
		super(host);
	}

	private void onOkClicked(Dialog dialog, View v) {
		loadSelectedLandscape();
		dialog.dismiss();
    }

	/**
	 * Runs on every dismissal. Unless the guide was cancelled, it removes the hosted fragment,
	 * unsubscribes from the view model and finishes the guide.
	 */
	private void onDialogCancelled(FragmentManager fragmentManager, DialogInterface di) {
		Logger.logTagged("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", isCancelled);
        if (isCancelled) {
			return;
		}

		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			fragmentManager.beginTransaction()
					.remove(fragment)
                    .commitAllowingStateLoss();
		}

		viewModel.selectedItem.removeListener(landscapeSelectListener);
		viewModel.landscapeItems.removeListener(itemsListener);

        dialog = null;
		finish();
	}

	/**
	 * Cancelling the dialog still opens the discovery guide at the default landscape, unless the
	 * guide itself was cancelled.
	 */
	private void onDialogCancel(DialogInterface di) {
		if (isCancelled) {
			return;
		}

		loadSelectedLandscape();
	}

	private void onDialogShown(Dialog dialog, DialogInterface di) {
		Logger.log("NewLandscapesGuide, dialog.onShow()");

        // With the host gone, the fragment and view model are not wired up, so the buttons and
        // listeners stay inert.
        if (host.isHostDestroyed()) {
            CrashReporter.report(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }

		FragmentManager manager = host.getFragment().getFragmentManager();
        Fragment parentFragment = manager.findFragmentById(R.id.fragment_container);
        // Scoped to the container fragment, so the guide shares the view model instance that the
        // fragment fills.
        viewModel = androidx.lifecycle.ViewModelProviders.of(parentFragment).get(NewLandscapeViewModel.class);
        viewModel.selectedItem.addListener(landscapeSelectListener);
        viewModel.landscapeItems.addListener(itemsListener);

        // Covers a list that was composed before this listener was attached.
        List<CategoryViewItem> items = viewModel.landscapeItems.getValue();
        if (items != null) {
	        okButton.setEnabled(true);
	    	if (items.isEmpty()) {
				dialog.dismiss();
			}
        }
	}

	/**
	 * Uses the view model's default pick, which is always treated as a new landscape for
	 * scrolling.
	 */
	private void loadSelectedLandscape() {
		scrollToLandscape = viewModel.findDefaultLandscapeId();
		isNewLandscape = true;
		openCollectionsGuide();
	}

	private void openNewLandscapesDialog() {
		Logger.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
		Analytics.logEvent("new_landscapes_open_intern_notif", null);

		String title = ErrorStrings.get("New landscapes added");
		View view = LayoutInflater.from(host.getFragment().getContext()).inflate(R.layout.new_landscapes_dialog_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
		builder.setView(view).setTitle(title).setCancelable(true);
		Dialog dialog = builder.create();

		okButton = view.findViewById(R.id.ok_button);
		// Stays disabled until the view model reports items, through onDialogShown or
		// itemsListener.
		okButton.setEnabled(false);
		okButton.setText(ErrorStrings.get("Try"));
		okButton.setOnClickListener(v -> onOkClicked(dialog, v));

        FragmentManager manager = host.getFragment().getFragmentManager();
        // In debug builds a missing FragmentManager throws. Otherwise the dialog is never shown
        // and the guide is left as is.
        if (manager == null) {
			if (Flags.isDebug) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
			} else {
                Logger.error("FragmentManager null in NewLandscapesGuide");
                return;
			}
		}

		// set listeners
		dialog.setOnDismissListener(di -> onDialogCancelled(manager, di));
		dialog.setOnCancelListener(di -> onDialogCancel(di));
		dialog.setOnShowListener(di -> onDialogShown(dialog, di));
		this.dialog = dialog;
        dialog.show();
    }

	/**
	 * Starts the discovery guide with the chosen scroll target. This guide finishes only after
	 * that one finishes.
	 */
	private void openCollectionsGuide() {
		yo.app.App app = host.getFragment().getApp();
		// New landscapes are shown for the home location, so another selected location is switched
		// to home (on the main thread, where the location manager lives).
		if (!"#home".equals(Host.getInstance().getModel().getLocationManager().getSelectedId())) {
			AndroidApp.getInstance().threadController.post(new MpRunnable() {
				@Override
				public void run() {
					if (NewLandscapesGuide.this.isDisposed()) {
						return;
					}

					host.getFragment().switchToLocation("#home");
				}
			});
		}

		LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(host);
		guide.title = ErrorStrings.get("New landscapes added");
		guide.scrollToLandscape = scrollToLandscape;
		guide.scrollToMiddle = isNewLandscape;
		guide.updateEvents.add(new LibEventListener<Object>() {
				@Override
				public void onEvent(Object e) {
					// Runs just before the organizer opens, marking every landscape of the home
					// location notified.
					LocationLandscapeUtil.markAllLandscapesNotified(Host.getInstance().getModel().getLocationManager().getHomeId());
				}
			});
		guide.instant = true;
		guide.onFinished.add(finished -> finish());
		guide.start();
	}

	@Override
	protected void launch() {
		Logger.log("NewLandscapesGuide.launch(), this.instant=" + instant);
		Logger.log("log...\n" + Host.getInstance().startupError);
		// Without the dialog, scrollToLandscape and isNewLandscape keep their defaults.
		if (!showDialogFirst) {
			openCollectionsGuide();
			return;
		}
		openNewLandscapesDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("NewLandscapesGuide.doFinish(), myDialog=" + this.dialog);
        if (this.dialog != null) {
            this.dialog.setOnShowListener(null);
            this.dialog.cancel();
        }
        // viewModel exists only after the dialog has shown. Non-silent runs then flush the pending
        // notifications.
        if (this.viewModel != null) {
	        this.viewModel.onGuideFinish(this.silent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.log("NewLandscapesGuide.doStart()");
	}
}
