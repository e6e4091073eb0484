/*
 * Lists alarm sounds in a single-choice dialog and returns the chosen sound's URI to the caller.
 * The list is two fixed entries, silence and the default sound shared with the alarm list,
 * followed by every alarm ringtone from RingtoneManager's cursor. Tapping an entry stores it in
 * selectedPosition and previews it through SoundPlayer. OK turns that position into a result
 * intent, while cancel, back or stopping finish without a result, and doDestroy releases the
 * player.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import n.e.host.HostActivity;

import rs.lib.mp.locale.ErrorStrings;

import yo.alarm.SoundPlayer;
import yo.alarm.lib.AlarmListFragment;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmSounds;
import yo.app.AppStrings;
import yo.app.R;
import yo.host.Host;

public class RingtonePickerActivity extends HostActivity {

    public static final Uri defaultRingtoneUri = AlarmListFragment.defaultUri;

    private RingtoneManager ringtoneManager;
    private SoundPlayer soundPlayer;
    /**
     * List positions of the fixed entries; cursor rows start at ITEM_OFFSET, so cursor row 0 is
     * list position 2.
     */
    private static int ITEM_SILENT = 0;
    private static int ITEM_YOWINDOW = 1;
    private static int ITEM_OFFSET = 2;

    /**
     * Read by onPositiveClicked, because the OK button's callback receives a button id, not a list
     * position.
     */
    private int selectedPosition;


    public RingtonePickerActivity() {
        super(Host.getInstance().workDelegate);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.empty_activity);
        Uri existingUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);

        openDialog(existingUri);
        soundPlayer = new SoundPlayer(getApplicationContext());
    }

    private Intent createResultIntent(int position) {
        Intent intent = new android.content.Intent();
        // Example: position 0 gives the silent URI, 1 the default URI, and 5 the URI of cursor row
        // 3.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, position == ITEM_YOWINDOW ? defaultRingtoneUri : position == ITEM_SILENT ? AlarmSounds.Companion.getSilentUri() : ringtoneManager.getRingtoneUri(position - ITEM_OFFSET));
        return intent;
    }

    private void openDialog(Uri existingUri) {
        AlarmLog.debug("openDialog");
        Cursor cursor = ringtoneManager.getCursor();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Sized for every cursor row plus the two fixed entries: 10 ringtones give 12 items.
        CharSequence[] cy = new CharSequence[cursor.getCount() + ITEM_OFFSET];
        cy[ITEM_SILENT] = ErrorStrings.get("Silence");
        cy[ITEM_YOWINDOW] = ErrorStrings.get("YoWindow");
        Uri systemDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        int defaultRingtonePosition = -1;
        int ringToneUriPosition = -1;
        while (cursor.moveToNext()) {
            String ringToneTitle = cursor.getString(1);
            cy[cursor.getPosition() + ITEM_OFFSET] = ringToneTitle;
            Uri itUri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            // A row matches only by URI equality with the caller's current ringtone; with several
            // matches the last one wins.
            if ((itUri != null) && (existingUri != null) && (itUri.equals(existingUri))) {
                ringToneUriPosition = cursor.getPosition();
                if (itUri.equals(systemDefaultUri)) {
                    defaultRingtonePosition = cursor.getPosition();
                }
            }
        }
        AlarmLog.debug("openDialog: ringToneTitle count=%d", cy.length);
        // A matching ringtone selects its list position; otherwise the shared default URI selects
        // entry 1, the middle test may pick defaultRingtonePosition + 1, and anything else falls
        // back to silence at 0. Example: existing URI equal to cursor row 4 gives position 6.
        int selectedItemPosition = ringToneUriPosition == -1 ? (defaultRingtoneUri.equals(existingUri) ? ITEM_YOWINDOW : (existingUri == null && defaultRingtonePosition != -1) ? defaultRingtonePosition + 1 : ITEM_SILENT) : ringToneUriPosition + ITEM_OFFSET;

        // Seeded with the preselection, so OK without any tap returns the preselected entry.
        this.selectedPosition = selectedItemPosition;
        alertDialog.setSingleChoiceItems(cy, selectedItemPosition, (di, position) -> {
            onItemPicked(di, position);
        });
        alertDialog.setTitle(AppStrings.get("ringtone_picker_title", ErrorStrings.get("Ringtones")));
        alertDialog.setPositiveButton(android.R.string.ok, (di, position) -> {
            onPositiveClicked(di, position);
        });
        alertDialog.setNegativeButton(android.R.string.cancel, (di, position) -> {
            onNegativeClicked(di, position);
        });
        alertDialog.setOnCancelListener((dialog) -> {
            onDialogCancelled(dialog);
        });
        alertDialog.create().show();
        AlarmLog.debug("openDialog: finished");
    }


    private void onItemPicked(DialogInterface di, int position) {
        int positionIndex = position;
        AlarmLog.debug("onClick: picked ringtone item=%d", positionIndex);
        this.selectedPosition = positionIndex;

        // Stopping first keeps two previews from overlapping when entries are tapped in quick
        // succession.
        stopSound();
        playSound(positionIndex);
    }

    private void onPositiveClicked(DialogInterface di, int position) {
        di.dismiss();
        setResult(RESULT_OK, createResultIntent(selectedPosition));
        finish();
    }

    private void onNegativeClicked(DialogInterface di, int position) {
        di.dismiss();
        finish();
    }

    private void onDialogCancelled (DialogInterface di) {
        di.dismiss();
        finish();
    }

    private void playSound (int position) {
        AlarmLog.debug("playSound: position=%d", position);
        Uri uri;
        if (position == ITEM_YOWINDOW) {
            uri = defaultRingtoneUri;
        } else if (position == ITEM_SILENT) {
            // Silence has no URI to preview; the earlier stopSound call has already silenced any
            // sound.
            return;
        } else {
            uri = ringtoneManager.getRingtoneUri(position - ITEM_OFFSET);
        }
        soundPlayer.play(uri);
    }

    private void stopSound() {
        // The field is null before doCreate sets it and after doDestroy clears it.
        SoundPlayer sp = soundPlayer;
        if (sp != null) {
            sp.stop();
        }
    }

    @Override
    protected void doDestroy() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        stopSound();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops the preview and finishes the picker without setting a result.
        stopSound();
        finish();
        super.onStop();
    }

}
