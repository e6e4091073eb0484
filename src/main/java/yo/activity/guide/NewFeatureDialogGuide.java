/*
 * Shows a one-screen "new feature" dialog with a title, a summary, an image and a confirm button,
 * all set through setters before launch. Pressing the button or tapping the image calls onConfirm
 * and then dismisses the dialog. Cancelling calls onCancelled. Every close calls onDismissed. The
 * base hooks throw, so subclasses such as RandomLandscapeGuide override all three. onDestroy
 * cancels a dialog that is still showing, which routes through the same cancel and dismiss hooks.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import lib.android.DeviceProfile;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

public class NewFeatureDialogGuide extends Guide {
	private Dialog dialog;
	/**
	 * Defaults to the localized "Try" and can be replaced with setButtonText before launch.
	 */
	private String buttonText = ErrorStrings.get("Try");
	private int imageResId;
	private String itemTitle;
	private String itemSummary;

	public NewFeatureDialogGuide(GuideHost host) {
		super(host);
	}

	private final void confirm() {
		onConfirm();
	}

	/**
	 * Builds the dialog from the setter values at launch time, so setters called after launch have
	 * no effect on the dialog already shown.
	 */
	private final void openDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.new_feature_dialog_layout, null);
		((TextView)view.findViewById(R.id.title)).setText(itemTitle);
		((TextView)view.findViewById(R.id.summary)).setText(itemSummary);
		// "New" text
		TextView newText = view.findViewById(R.id.new_text);
        newText.setVisibility(View.VISIBLE);
		newText.setText(ErrorStrings.get("New"));

		builder.setView(view).setCancelable(true);
		Dialog dialog = builder.create();

		// The static click handlers receive the guide and dialog explicitly through these captured
		// references.
		final NewFeatureDialogGuide guide = this;
		Button okButton = view.findViewById(R.id.ok_button);
		okButton.setText(this.buttonText);
		okButton.setOnClickListener((v) -> onOkClick(guide, dialog, v));
		ImageView image = view.findViewById(R.id.image);
		image.setImageDrawable(ResourcesCompat.getDrawable(getHost().getResources(), this.imageResId, null));
		// the image is hidden outside portrait orientation on phones
		boolean imageHidden = getHost().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && DeviceProfile.isPhone;
		// On tablets imageHidden stays false, so the image shows in every orientation.
		image.setVisibility(imageHidden ? View.GONE : View.VISIBLE);
		image.setOnClickListener((v) -> onImageClick(guide, dialog, v));

		// Android reports a cancel, such as Back or an outside touch, to the cancel listener and
		// then to the dismiss listener. The OK and image paths only dismiss, so they reach
		// onDismissed without reaching onCancelled.
		dialog.setOnCancelListener((di)-> onCancelClick(guide, di));
		dialog.setOnDismissListener((di) -> onDismissClick(guide, di));
		this.dialog = dialog;
		dialog.show();
	}

	/**
	 * Confirms before dismissing, so onConfirm runs before onDismissed.
	 */
	private static final void onOkClick(NewFeatureDialogGuide guide, Dialog dialog, View it) {
		guide.confirm();
		dialog.dismiss();
	}

	private static final void onImageClick(NewFeatureDialogGuide guide, Dialog dialog, View it) {
		guide.confirm();
		dialog.dismiss();
	}

	private static final void onCancelClick(NewFeatureDialogGuide guide, DialogInterface di) {
		guide.onCancelled();
	}

	private static final void onDismissClick(NewFeatureDialogGuide guide, DialogInterface di) {
		guide.onDismissed();
	}

	@Override
	protected void launch() {
		openDialog();
	}

	public final void setButtonText(String s) {
		this.buttonText = s;
	}

	public final void setImageResId(int resId) {
		this.imageResId = resId;
	}

	/**
	 * The base body throws a NullPointerException when reached. RandomLandscapeGuide overrides it.
	 */
	public void onConfirm() {
        throw null;
	}

	protected void onCancelled() {
        throw null;
	}

	protected void onDismissed() {
        throw null;
	}

	public final void setSummary(String summary) {
		this.itemSummary = summary;
	}

	public final void setTitle(String title) {
		this.itemTitle = title;
	}

	/**
	 * Cancelling a visible dialog here triggers the cancel and dismiss listeners, so the subclass
	 * hooks still run during destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Dialog dialog = this.dialog;
		if (dialog != null) {
			dialog.setOnShowListener(null);
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		}
	}
}
