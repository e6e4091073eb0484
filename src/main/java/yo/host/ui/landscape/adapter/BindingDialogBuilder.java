/*
 * Builds a single-choice AlertDialog from the public title, items, selectedIndex and showOkButton
 * fields, and reports what the user does through three event dispatchers. Callers set the fields
 * and add listeners before calling createDialog. Picking a row dispatches its index on
 * choiceSignal, the optional OK button dispatches on keepLandscapeSignal, and cancelling
 * dispatches on cancelSignal. Dismissal calls reset, which removes every listener from all three
 * dispatchers, so listeners must be added again for each dialog shown.
 */
package yo.host.ui.landscape.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import lib.android.event.EventDispatcher;
import lib.android.ui.ChoiceItem;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

public final class BindingDialogBuilder {
    public final EventDispatcher<Object> keepLandscapeSignal = new EventDispatcher<>();
    public final EventDispatcher<Object> cancelSignal = new EventDispatcher<>();
    public final EventDispatcher<Integer> choiceSignal = new EventDispatcher<>();

    /**
     * Placeholder shown as the dialog title until a caller assigns its own.
     */
    public String title = "[Title]";
    /**
     * Row labels; createDialog refuses to run while this is empty.
     */
    public CharSequence[] items = new CharSequence[0];
    public int selectedIndex;
    /**
     * When true, the dialog also shows a custom layout holding an OK button.
     */
    public boolean showOkButton;

    /**
     * Dispatches null, so listeners only learn that OK was pressed, not which row is checked.
     */
    private static final void onOkClick(BindingDialogBuilder bindingDialog, View view) {
        Intrinsics.checkNotNullParameter(bindingDialog, "bindingDialog");
        bindingDialog.keepLandscapeSignal.dispatch(null);
    }

    /**
     * The index is the row's position in items, which is also the ChoiceItem id built in
     * buildOptions.
     */
    private static final void onItemSelected(BindingDialogBuilder bindingDialog, DialogInterface dialog, int index) {
        Intrinsics.checkNotNullParameter(bindingDialog, "bindingDialog");
        bindingDialog.choiceSignal.dispatch(index);
    }

    private static final void onCancel(BindingDialogBuilder bindingDialog, DialogInterface it) {
        Intrinsics.checkNotNullParameter(bindingDialog, "bindingDialog");
        bindingDialog.cancelSignal.dispatch(null);
    }

    /**
     * Cancelling an Android dialog also dismisses it, so cancelSignal has already fired by the
     * time reset clears the listeners.
     */
    private static final void onDismiss(BindingDialogBuilder bindingDialog, DialogInterface it) {
        Intrinsics.checkNotNullParameter(bindingDialog, "bindingDialog");
        bindingDialog.reset();
    }

    /**
     * Ids are the row positions as strings. For items {"A","B","C"} with selectedIndex 2, the ids
     * are "0","1","2", "B" gets the keep-landscape description, and only "C" is selected. If
     * selectedIndex is out of range, no row is selected.
     */
    private final List<ChoiceItem> buildOptions() {
        List<ChoiceItem> options = new ArrayList<>();
        for (int index = 0; index < this.items.length; index++) {
            ChoiceItem option = new ChoiceItem(String.valueOf(index), this.items[index].toString());
            options.add(option);
            if (index == 1) {
                option.description = ErrorStrings.translate("Keep the landscape while moving between cities");
            }
            option.selected = index == this.selectedIndex;
        }
        return options;
    }

    public final androidx.appcompat.app.AlertDialog createDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Throws IllegalStateException when items is empty, so at least one row is required.
        if (!(!(this.items.length == 0))) {
            throw new IllegalStateException("Check failed.");
        }

        // Captured by the listener lambdas below, which route every event back to this builder's
        // dispatchers.
        final BindingDialogBuilder self = this;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(this.title);
        List<ChoiceItem> options = buildOptions();
        CheckedPropertyAdapter adapter = new CheckedPropertyAdapter(activity,
            R.layout.checked_property_view_layout, options);

        if (this.showOkButton) {
            View dialogRoot = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
            builder.setView(dialogRoot);
            Button okButton = dialogRoot.findViewById(R.id.ok);
            okButton.setText(ErrorStrings.translate("OK"));
            okButton.setOnClickListener((view) -> onOkClick(self, view));
        }

        // selectedIndex is passed again here as the initially checked position of the list.
        builder.setSingleChoiceItems(adapter, this.selectedIndex, (dialog, index) -> onItemSelected(self, dialog, index));
        androidx.appcompat.app.AlertDialog dialog_2 = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog_2, "builder.create()");
        dialog_2.setOnCancelListener((it) -> onCancel(self, it));
        dialog_2.setOnDismissListener((it) -> onDismiss(self, it));
        return dialog_2;
    }

    /**
     * Clears all listeners but leaves title, items and the flags unchanged, so the same builder
     * can create another dialog.
     */
    public final void reset() {
        keepLandscapeSignal.removeAll();
        cancelSignal.removeAll();
        choiceSignal.removeAll();
    }
}
