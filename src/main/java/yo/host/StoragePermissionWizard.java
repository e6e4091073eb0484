/*
 * Guides the user through granting storage access for landscapes. start(mode) finishes with OK at
 * once when storage is already accessible, unless Flags.forcePermissionRequest is set; otherwise
 * it shows a dialog whose text depends on the mode. "Next" launches the storage access intent
 * through PageSwitcher with a one-shot result listener. A returned Uri initializes
 * LandscapeStorage and finishes with OK, while a failed or empty result shows the dialog again.
 * Cancelling the dialog finishes with CANCELLED, and results go out through resultEvents.
 */
package yo.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.platform.services.StorageIntents;
import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.thread.ThreadUtil;

import yo.app.PageSwitcher;
import yo.app.R;
import yo.host.ui.landscape.LandscapeStorage;

public final class StoragePermissionWizard {

    /**
     * Selects the dialog message. Only MIGRATION shows the reminder checkbox.
     */
    public enum Mode {
        SAVE_LANDSCAPE(1), MIGRATION(2), RESTORATION(3);

        private final int id;

        Mode(int id) {
            this.id = id;
        }
    }
    
	public enum Result {
        OK(1), CANCELLED(2);

        private final int id;

        Result(int id) {
            this.id = id;
        }
    }
    
	private Mode mode;
    public final EventDispatcher<Result> resultEvents;
    /**
     * The same dispatcher as resultEvents.
     */
    public final EventDispatcher<Result> finishSignal;
    private final PageSwitcher resultController;
    /**
     * Held weakly so the wizard does not keep the Fragment alive. If the Fragment is gone,
     * showDialog returns without showing anything.
     */
    private final WeakReference<Fragment> hostRef;
    /**
     * Starts true. It becomes false when access is granted or already available, or when the user
     * unchecks the reminder box.
     */
    private boolean showAgain;
    private AlertDialog dialog;
    private final LibEventListener<PageSwitcher.ActivityResult> resultListener;


    public StoragePermissionWizard(final Fragment host, final PageSwitcher resultController) {
        super();
        this.resultController = resultController;
        resultEvents = new EventDispatcher<Result>();
        finishSignal = resultEvents;
        showAgain = true;
        hostRef = new WeakReference<Fragment>(host);
        resultListener = new LibEventListener<PageSwitcher.ActivityResult>() {
            @Override
            public void onEvent(final PageSwitcher.ActivityResult result) {
                
                // A failed or empty result shows the dialog again, so the wizard loops until the
                // user grants access or cancels.
                if (result == null || !result.success) {
					showDialog();
                    return;
                }
            
                Intent resultIntent = result.intent;
                if (resultIntent != null && resultIntent.getData() != null) {
                    final LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
                    
                    Uri resultData = resultIntent.getData();
                    if (resultData == null) {
						throw new IllegalStateException("Required value was null.");
					}
                    
                    storage.initializeWithUri(resultData);
                    // Access is now granted, so callers reading getShowAgain after OK are told not
                    // to ask again.
                    StoragePermissionWizard.this.showAgain = false;
                    StoragePermissionWizard.this.finish(Result.OK);
                    return;
                }
                
                showDialog();
            }
        };
    }
    
    /**
     * Each sentence is localized separately through ErrorStrings and joined with single spaces.
     * For example, SAVE_LANDSCAPE yields two sentences and MIGRATION three.
     */
    private final StringBuilder buildMessage(Mode mode) {
        StringBuilder message = new StringBuilder();
        switch (mode) {
            case SAVE_LANDSCAPE:
                message.append(ErrorStrings.get("YoWindow needs an access to the Storage to save the landscape."));
                message.append(" ");
                message.append(ErrorStrings.get("Please grant a permission to access the Storage at the next step."));
                break;
            case MIGRATION:
                message.append(ErrorStrings.get("The landscapes, that you have made, could be lost."));
                message.append(" ");
                message.append(ErrorStrings.get("YoWindow needs an access to the Storage to preserve the landscapes."));
                message.append(" ");
                message.append(ErrorStrings.get("Please grant a permission to access the Storage at the next step."));
                break;
            case RESTORATION:
                message.append(ErrorStrings.get("YoWindow needs an access to the Storage to restore the landscapes."));
                message.append(" ");
                message.append(ErrorStrings.get("Please grant a permission to access the Storage at the next step."));
                break;
        }

        return message;
    }

    public final void cancel() {
        Logger.info("StoragePermissionWizard", "cancel");
        dialog.cancel();
        finish(Result.CANCELLED);
    }
    
    private final void finish(Result result) {
        Logger.infoFormat("StoragePermissionWizard", "finish: showAgain=%b, result=%s", showAgain, result);
        resultEvents.dispatch(result);
    }
    
    public final boolean getShowAgain() {
        return showAgain;
    }
    
    private final void requestPermission() {
        // once removes the listener after a single result, so repeated requests do not stack
        // listeners.
        resultController.onResult.once(resultListener);
        Intent intent = StorageIntents.createAccessIntent();
        Fragment fragment = hostRef.get();
        resultController.startForResult(fragment, intent);
    }
    
    private final void showDialog() {
        String title = ErrorStrings.get("Storage");

        Fragment fragment = hostRef.get();
        FragmentActivity activity = (fragment == null) ? null : fragment.getActivity();
        // Asserts first, then still returns when the activity is missing instead of building a
        // dialog without a context.
        PathUtils.assertNotNull(activity, "Activity null");

        if (activity == null) {
            return;
        }

        StringBuilder message = buildMessage(mode);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
        View windowBody = View.inflate(activity, R.layout.alert_check_box, null);
        builder.setView(windowBody);
        final CheckBox checkBox = (CheckBox) windowBody.findViewById(R.id.alert_checkbox);
        // The checkbox is hidden in every mode except MIGRATION.
        checkBox.setVisibility((mode == Mode.MIGRATION) ? View.VISIBLE : View.GONE);

        // Only while a reminder is wanted is the box pre-checked and labeled "Remind Me Later".
        // Its listener keeps showAgain equal to the checked state.
        if (showAgain) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showAgain = checkBox.isChecked();
                }
            });
            
            title = ErrorStrings.get("Remind Me Later");
            checkBox.setText(title);
        }

        // Back or outside taps cancel the dialog, which reaches cancel() through the cancel
        // listener and finishes with CANCELLED.
        builder.setCancelable(true);
        
        title = ErrorStrings.get("Next");
        builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                requestPermission(); 
            }
            
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
            
        });
        
        dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Must be called on the main thread. mode is stored first because showDialog reads it to build
     * the message.
     */
    public final void start( Mode mode) {
        ThreadUtil.assertMainThread();
        this.mode = mode;
        Logger.info("StoragePermissionWizard", "start: mode=" + mode);
        final LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        if (!Flags.forcePermissionRequest && storage.isStorageAccessible()) {
            Logger.info("StoragePermissionWizard", "start: permissions already available");
            showAgain = false;
            finish(Result.OK);
            return;
        }

        showDialog(); 
    }
    

}
