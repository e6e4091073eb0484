/*
 * Routes the landscape organizer's edit actions out as ActivityRequest events on activityLaunch.
 * These cover the camera, the gallery, the photo editor and the landscape editor screens. The
 * matching activity results come back through onActivityResult and become follow-up launches,
 * thumbnail deletions and LiveData updates. The request codes onActivityResult handles are the
 * same numbers as the actionId values dispatched here: 2 camera, 3 gallery, 7 landscape editor and
 * 9 photo editor. myPhotoFileUri and myEditedLandscapeId carry state from a launch to its result
 * and are kept across instance-state save and restore.
 */
package yo.host.ui.landscape.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lib.android.AndroidApp;
import lib.android.Platform;
import lib.android.event.EventDispatcher;
import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.Analytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;

import yolib.util.io.StreamUtils;
import valdero.viewmodel.ControlMode;
import yo.app.PermissionCallback;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.ValdeRoPrefs;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.CommenterLiveData;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.ErrorMessage;
import yo.host.ui.landscape.menu.action.PermissionRequestEvent;
import yo.host.ui.landscape.organizer.model.LandscapeNames;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class EditLandscapeController {
    public static final Companion Companion = new Companion();
    /**
     * Set by setPermissionDialogState; showPermissionDialog writes to it without a null check, so
     * it must be set before onBrowseForPhoto can fall back to the dialog.
     */
    private MutableLiveData<PermissionRequestEvent> myPermissionDialogState;
    /**
     * Set by setToastState; onOpenCamera posts its error toasts here without a null check.
     */
    private MutableLiveData<ErrorMessage> myToastState;
    /**
     * Fired after the storage permission is granted and the gallery has been opened.
     */
    public EventDispatcher<Object> permissionGranted = new EventDispatcher<>();
    /**
     * Receives the id returned by the editor with changes when the params gave no landscape.
     */
    public EventDispatcher<String> landscapeSelected = new EventDispatcher<>();
    /**
     * Carries every outgoing launch; actionId picks the target and matches the request code that
     * onActivityResult later routes on.
     */
    public EventDispatcher<ActivityRequest> activityLaunch = new EventDispatcher<>();
    private final Context myContext = AndroidApp.Companion.getInstance().getContext();
    /**
     * Written only by onEditedLandscapeResult, with the returned id as title and no subtitle.
     */
    private final MutableLiveData<LandscapeNames> landscapeState = new CommenterLiveData<>();

    /**
     * Landscape id given by the organizer params.
     */
    private String myLandscapeId;

    /**
     * Photo file taken by the camera.
     */
    private Uri myPhotoFileUri;

    /**
     * Landscape last opened in the editor.
     */
    private String myEditedLandscapeId;

    /**
     * Discovery state of the gallery and camera buttons.
     */
    private boolean myGalleryAndCameraButtonsDiscovery;
    /**
     * After setup only its discoveryEnabled flag is read, to decide whether discovery analytics
     * events are logged.
     */
    private LandscapeOrganizerParams myOrganizerParams;

    /**
     * A new event is built on every call, so observers see a fresh value carrying its own
     * callback.
     */
    private void showPermissionDialog() {
        Logger.logDebug("EditLandscapeController", "showPermissionDialog");
        PermissionRequestEvent permissionState = createPermissionDialogState();
        myPermissionDialogState.setValue(permissionState);
    }

    /**
     * Restores sky eraser preferences from the "extra_params" bundle that openPhotoInValdeRo
     * attached; an intent with no extras or without that key leaves the preferences unchanged.
     */
    private final void applyExtraParams(Intent data) {
        if (data.getExtras() == null) {
            return;
        }
        if (!data.hasExtra("extra_params")) {
            return;
        }
        Bundle bundle = data.getBundleExtra("extra_params");
        new ValdeRoPrefs().fromBundle(bundle);
    }

    /**
     * Reached directly when reading is allowed, and from the permission callback once access is
     * granted.
     */
    private final void openGallery() {
        ActivityRequest command = new ActivityRequest();
        command.actionId = 3;
        activityLaunch.dispatch(command);
    }

    /**
     * onOpenCamera treats a null return as failure and shows an error toast.
     */
    private final File createCameraFile() {
        return StreamUtils.createFile(myContext, createImageFileName(), ".jpg");
    }

    /**
     * Opens the sky editor for the landscape given by the params and does nothing when none was
     * given.
     */
    private final void reopenEditor() {
        String landscapeId = myLandscapeId;
        if (landscapeId != null) {
            openEditor(landscapeId, ControlMode.SKY_EDITOR);
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, and the yyyyMMdd_HHmmss pattern
     * makes names sort in time order.
     */
    private final String createImageFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeString = sdf.format(new Date());
        return "camera_landscape_" + timeString;
    }

    /**
     * Removes the stored thumbnail and drops Picasso's cached copy of that file, so the next load
     * reads a newly made thumbnail instead of the old bitmap.
     */
    private final void deleteLandscapeFile(String landscapeId) {
        PhotoLandscapeHelper sampler = new PhotoLandscapeHelper(myContext);
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        File file = sampler.getThumbnailFile(info);
        file.delete();
        Picasso.get().invalidate(file);
    }

    /**
     * The discovery analytics event is logged for every camera result, cancelled ones included,
     * before the result code is checked.
     */
    private final void onCameraResult(int resultCode) {
        LandscapeOrganizerParams params = myOrganizerParams;
        if (params.discoveryEnabled) {
            Analytics.Companion.logEvent("lo_discovery_camera_result", null);
        }
        if (resultCode != 10) {
            return;
        }
        Uri uri = myPhotoFileUri;
        if (uri == null) {
            return;
        }
        // Both flags are true here, so param_remove_source is set for camera shots, while gallery
        // picks pass false.
        openPhotoInValdeRo(uri, true, true);
        // Clearing the URI stops a later result from reopening the same photo; the button
        // discovery highlight ends once the user has used the camera.
        myPhotoFileUri = null;
        myGalleryAndCameraButtonsDiscovery = false;
    }

    /**
     * Handles landscape editor results (code 7). With no landscape from the params, a changed
     * result is announced on landscapeSelected. Otherwise only a result whose URI equals the given
     * id goes on to onEditedLandscapeResult, which makes its own param_landscape_updated check.
     */
    private final void onEditResult(int resultCode, Intent data) {
        if (resultCode != 10) {
            return;
        }
        if (data == null) {
            return;
        }
        Uri editedUri = data.getData();
        if (editedUri == null) {
            return;
        }
        if (myLandscapeId == null) {
            // When extra_has_changes is false the editor closed unchanged, so nothing is deleted
            // or announced.
            boolean render = data.getBooleanExtra("extra_has_changes", false);
            if (!render) {
                return;
            }
            // The returned URI is the landscape id, which can differ from the opened id when the
            // editor saved under a new one.
            String landscapeId = String.valueOf(data.getData());
            String editedLandscapeId = myEditedLandscapeId;
            if (editedLandscapeId != null) {
                String deletedLandscapeId = editedLandscapeId;
                // In both branches deletedLandscapeId ends up equal to the opened id, so the old preview
                // is the one deleted even after a rename.
                if (landscapeId.equals(editedLandscapeId)) {
                    deletedLandscapeId = landscapeId;
                } else {
                    Logger.logDebug("EditLandscapeController", "onEditLandscapeResult: renamed to " + landscapeId);
                }
                // The thumbnail is deleted before landscapeSelected fires, so listeners that
                // redraw the item load a fresh one.
                deleteLandscapeFile(deletedLandscapeId);
            }
            landscapeSelected.dispatch(landscapeId);
            return;
        }
        String id = editedUri.toString();
        String landscapeId = myLandscapeId;
        // A result for any landscape other than the one given by the params is ignored.
        if (landscapeId == null || !landscapeId.equals(id)) {
            return;
        }
        onEditedLandscapeResult(resultCode, data);
    }

    /**
     * As with the camera, analytics are logged before the result check; the picked URI goes to the
     * photo editor with both discovery and cameraPhoto false.
     */
    private final void onGalleryResult(int resultCode, Intent data) {
        LandscapeOrganizerParams params = myOrganizerParams;
        if (params.discoveryEnabled) {
            Analytics.Companion.logEvent("lo_discovery_photo_selected", null);
        }
        if (resultCode != 10) {
            return;
        }
        if (data == null) {
            return;
        }
        openPhotoInValdeRo(data.getData(), false, false);
        myGalleryAndCameraButtonsDiscovery = false;
    }

    /**
     * Reached for photo editor results (code 9) and from onEditResult. Code 10 with no intent
     * throws IllegalStateException.
     */
    private final void onEditedLandscapeResult(int resultCode, Intent data) {
        String landscapeId;
        if (resultCode != 10) {
            return;
        }
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }
        boolean render = data.getBooleanExtra("param_landscape_updated", false);
        if (!render) {
            return;
        }
        // These are recorded only when the editor reports the landscape as updated.
        HostPrefs.onPhotoLandscapeMade();
        Analytics.Companion.setUserProperty("photo_landscape_made", "true");
        // The prefs sent by openPhotoInValdeRo come back possibly changed and are stored before
        // the list is refreshed.
        applyExtraParams(data);
        String editedLandscapeId = String.valueOf(data.getData());
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(editedLandscapeId);
        // No info under the new id while the given landscape differs: it was saved under another id
        boolean renamed = false;
        if (landscapeInfo == null) {
            String givenLandscapeId = myLandscapeId;
            if (givenLandscapeId == null || givenLandscapeId.equals(editedLandscapeId)) {
                renamed = false;
            } else {
                renamed = true;
            }
        }
        // An unknown id that is not a rename fails hard in debug builds. Release builds report it
        // through analytics and stop without deleting or publishing.
        if (!renamed && landscapeInfo == null) {
            String details = "editedLandscapeId=" + editedLandscapeId;
            if (Flags.debug) {
                throw new RuntimeException("landscapeInfo null: " + details);
            }
            Logger.analyticsAssert2("landscapeInfo null", details);
            return;
        }
        // Example: given A, the editor returns B, and B has no info, so renamed is true and A's
        // thumbnail is deleted. Given A and returned A with info present, A's thumbnail is deleted
        // directly.
        if (renamed) {
            landscapeId = myLandscapeId;
            if (landscapeId == null) {
                throw new IllegalStateException("Required value was null.");
            }
        } else {
            landscapeId = editedLandscapeId;
        }
        deleteLandscapeFile(landscapeId);
        LandscapeNames names = new LandscapeNames();
        // Observers get the returned id as title, even after a rename where the deleted thumbnail
        // was the old id's.
        names.title = editedLandscapeId;
        names.subtitle = null;
        landscapeState.setValue(names);
    }

    /**
     * Remembering the id lets onEditResult tell a rename from an in-place save; the mode id in
     * EXTRA_SCREEN selects the editor screen.
     */
    private final void openEditor(String landscapeId, ControlMode mode) {
        myEditedLandscapeId = landscapeId;
        ActivityRequest command = new ActivityRequest();
        command.actionId = 7;
        command.uri = Uri.parse(landscapeId);
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_SCREEN", mode.getId());
        command.extras = bundle;
        activityLaunch.dispatch(command);
    }

    /**
     * Sends a photo to the photo editor (actionId 9) with the current ValdeRoPrefs under
     * extra_params, which applyExtraParams reads back from the result. The discovery argument
     * drives both param_remove_source and discovery.
     */
    public final void openPhotoInValdeRo(Uri photoUri, boolean discovery, boolean cameraPhoto) {
        LandscapeOrganizerParams params = myOrganizerParams;
        if (params.discoveryEnabled) {
            Analytics.Companion.logEvent("lo_discovery_open_photo_in_se", null);
        }
        Bundle extraParams = new Bundle();
        Bundle paramBundle = new ValdeRoPrefs().toBundle();
        // A null prefs bundle is left out, and applyExtraParams then skips the restore on return.
        if (paramBundle != null) {
            extraParams.putBundle("extra_params", paramBundle);
        }
        extraParams.putBoolean("param_remove_source", discovery);
        extraParams.putBoolean("discovery", discovery);
        extraParams.putBoolean("extra_is_camera_photo", cameraPhoto);
        ActivityRequest command = new ActivityRequest();
        command.actionId = 9;
        command.extras = extraParams;
        command.uri = photoUri;
        activityLaunch.dispatch(command);
    }

    /**
     * Must be called before any result handler or openPhotoInValdeRo, since they read
     * myOrganizerParams without a null check.
     */
    public final void setOrganizerParams(LandscapeOrganizerParams params) {
        myOrganizerParams = params;
        // The button discovery highlight starts from the params and is cleared once a camera or
        // gallery result is used.
        myGalleryAndCameraButtonsDiscovery = params.discoveryEnabled;
        // When null, edit results go out through landscapeSelected instead of landscapeState.
        myLandscapeId = params.getSelectedLandscapeId();
    }

    public final void setPermissionDialogState(MutableLiveData<PermissionRequestEvent> permissionDialogState) {
        myPermissionDialogState = permissionDialogState;
    }

    public final void setToastState(MutableLiveData<ErrorMessage> toastState) {
        myToastState = toastState;
    }

    /**
     * Builds a WRITE_EXTERNAL_STORAGE request with a rationale and request code 124. The callback
     * opens the gallery only when the first result is 0 (granted). An empty result array returns
     * without action.
     */
    public final PermissionRequestEvent createPermissionDialogState() {
        PermissionRequestEvent event = new PermissionRequestEvent(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        event.callback = new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                boolean isCancel = grantResults.length == 0;
                if (isCancel) {
                    return;
                }
                int result = grantResults[0];
                if (result != 0) {
                    return;
                }
                EditLandscapeController.this.openGallery();
                EditLandscapeController.this.permissionGranted.fire(null);
            }
        };
        event.showRationale = true;
        event.requestCode = 124;
        String message = ErrorStrings.get("A permission required to open files");
        event.rationaleMessage = message;
        return event;
    }

    /**
     * Drops the listeners of landscapeSelected and activityLaunch so they are no longer called.
     */
    public final void clear() {
        landscapeSelected.removeAll();
        activityLaunch.removeAll();
    }

    public final LiveData<LandscapeNames> getLandscapeState() {
        return landscapeState;
    }

    public final boolean isGalleryAndCameraButtonsDiscovery() {
        return myGalleryAndCameraButtonsDiscovery;
    }

    /**
     * Returns true for the codes this controller owns (2, 3, 7, 9) and false for any other code,
     * which it leaves untouched.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("EditLandscapeController", "onActivityResult: request=" + requestCode + ", result=" + resultCode + ", " + data);
        int value = requestCode;
        if (value == 2) {
            onCameraResult(resultCode);
            return true;
        } else if (value == 3) {
            onGalleryResult(resultCode, data);
            return true;
        } else if (value == 7) {
            onEditResult(resultCode, data);
            return true;
        } else if (value != 9) {
            return false;
        } else {
            onEditedLandscapeResult(resultCode, data);
            return true;
        }
    }

    public final void editOutline(LandscapeItem landscapeItem) {
        openEditor(landscapeItem.landscapeId, ControlMode.OUTLINE);
    }

    public final void onBrowseForPhoto() {
        Logger.logDebug("EditLandscapeController", "onBrowseForPhoto");
        // Under scoped storage no permission is checked and the gallery opens at once; otherwise
        // READ_EXTERNAL_STORAGE decides between the gallery and the dialog.
        boolean granted = Platform.scopedStorage || LocationSettingsNavigator.hasPermission(myContext, "android.permission.READ_EXTERNAL_STORAGE");
        if (granted) {
            openGallery();
        } else {
            showPermissionDialog();
        }
    }

    public final void cropLandscape(LandscapeItem landscapeViewItem) {
        openEditor(landscapeViewItem.landscapeId, ControlMode.CROP);
    }

    public final void reopenSkyEditor() {
        reopenEditor();
    }

    /**
     * When the item is the landscape given by the params, the editor reopens for that id; any
     * other item opens in sky editor mode under its own id. Both paths record myEditedLandscapeId.
     */
    public final void openSkyEditor(LandscapeItem viewItem) {
        String landscapeId = myLandscapeId;
        if (landscapeId != null && Objects.equals(viewItem.landscapeId, landscapeId)) {
            reopenEditor();
        } else {
            openEditor(viewItem.landscapeId, ControlMode.SKY_EDITOR);
        }
    }

    public final void editHorizonLevel(LandscapeItem landscapeItem) {
        openEditor(landscapeItem.landscapeId, ControlMode.HORIZON_LEVEL);
    }

    public final void onOpenCamera() {
        Logger.logDebug("EditLandscapeController", "onOpenCamera");
        if (Build.VERSION.SDK_INT >= 24) {
            File photoFile = createCameraFile();
            if (photoFile == null) {
                myToastState.setValue(new ErrorMessage(ErrorStrings.get("Error"), false));
                return;
            }
            myPhotoFileUri = FileProvider.getUriForFile(myContext, "yo.app.fileprovider", photoFile);
        } else {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String filename = createImageFileName();
            myPhotoFileUri = Uri.fromFile(new File(picturesDirectory, filename + ".jpg"));
        }
        if (myPhotoFileUri == null) {
            myToastState.setValue(new ErrorMessage(ErrorStrings.get("Error"), false));
            return;
        }
        // The URI is also kept in myPhotoFileUri because onCameraResult opens the shot from it
        // rather than from the result intent.
        ActivityRequest command = new ActivityRequest();
        command.actionId = 2;
        command.uri = myPhotoFileUri;
        activityLaunch.dispatch(command);
    }

    public final void showProperties(LandscapeItem landscapeViewItem) {
        openEditor(landscapeViewItem.landscapeId, ControlMode.PROPERTIES);
    }

    /**
     * Keys exist only when the value was non-null at save time, so a missing key keeps the current
     * value; the discovery flag is always saved and defaults to false.
     */
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logDebug("EditLandscapeController", "onRestoreInstanceState");
        if (savedInstanceState.containsKey("extra_photo_file_uri")) {
            myPhotoFileUri = (Uri) savedInstanceState.getParcelable("extra_photo_file_uri");
        }
        if (savedInstanceState.containsKey("extra_edited_landscape_id")) {
            myEditedLandscapeId = savedInstanceState.getString("extra_edited_landscape_id", null);
        }
        myGalleryAndCameraButtonsDiscovery = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
    }

    /**
     * Preserves the pending camera URI and edited id while the camera or editor activity is in
     * front and this screen may be recreated.
     */
    public final void onSaveInstanceState(Bundle outState) {
        Logger.logDebug("EditLandscapeController", "onSaveInstanceState");
        Uri photoFileUri = myPhotoFileUri;
        if (photoFileUri != null) {
            outState.putParcelable("extra_photo_file_uri", photoFileUri);
        }
        String editedLandscapeId = myEditedLandscapeId;
        if (editedLandscapeId != null) {
            outState.putString("extra_edited_landscape_id", editedLandscapeId);
        }
        outState.putBoolean("extra_gallery_and_camera_buttons_discovery", myGalleryAndCameraButtonsDiscovery);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
