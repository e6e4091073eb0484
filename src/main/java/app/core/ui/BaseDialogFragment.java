package app.core.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment whose dialog is built by the subclass in doCreateDialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return doCreateDialog(savedInstanceState);
    }

    protected abstract Dialog doCreateDialog(Bundle savedInstanceState);
}
