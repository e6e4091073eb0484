/*
 * Shows a help screen for setting the app as the TV daydream. The guidance panel uses its own
 * layout, and the help text view in it is filled from an HTML string resource. Inline images in
 * that HTML are turned into drawables by an inner image getter. No actions are added beyond what
 * the base class adds.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends GuidedStepFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = ErrorStrings.get("Daydream");
		String breadcrumb = "YoWindow";
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		return new GuidanceStylist() {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance viewItemData) {
				View view = super.onCreateView(inflater, container, viewItemData);
				TextView help = (TextView)view.findViewById(R.id.help);
				// FROM_HTML_MODE_COMPACT separates block elements with single line breaks. Each
				// img tag in the help string goes through DrawableImageGetter, and no tag handler
				// is given.
				help.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new DrawableImageGetter(), null));

				return view;
			}
			@Override
			public int onProvideLayoutId() {
				return R.layout.tv_daydream_guidance;
			}
		};
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		super.onCreateActions(actions, savedInstanceState);
	}

	private class DrawableImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			int resId;
			// Only the sources "settings" and "daydream" map to icons; any other img source gets
			// null.
			switch (source) {
				case "settings": resId = R.drawable.ic_settings_white_24px; break;
				case "daydream": resId = R.drawable.ic_settings_system_daydream_white_24px; break;
				default: return null;
			}
			Drawable drawable = DaydreamFragment.this.getResources().getDrawable(resId);
			// A drawable's bounds start empty, so without setting them to its intrinsic size the
			// inline image would take no space and draw nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	}

}
