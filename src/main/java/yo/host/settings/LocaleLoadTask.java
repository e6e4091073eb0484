/*
 * Picks the UI locale from the device default and loads string tables into the host resources on a
 * background task. doRun builds a locale id from language and country and keeps the language. If
 * that language is not in DebugConfig.supportedLocales, both fall back to "en". The English raw
 * resource is always loaded under "en"; for any other language the translation resource is then
 * loaded under the full locale id. doFinish reads the localeId that doRun set to release the
 * matching ErrorStrings entries, so it throws an uninitialized-property exception if doRun never
 * assigned it.
 */
package yo.host.settings;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import lib.android.AndroidApp;
import rs.lib.mp.file.BackgroundTask;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.TaskEvent;

import yo.host.Host;
import yo.host.HostResources;

public final class LocaleLoadTask extends BackgroundTask<Object> {
	/**
	 * Assigned in doRun. It stays null before that, and every read below throws instead of using
	 * null.
	 */
	private String localeId;

	private String language;

	@Override
	protected void doFinish(TaskEvent e) {
		Intrinsics.checkNotNullParameter(e, "e");
		super.doFinish(e);

		String id = this.localeId;
		if (id == null) {
			Intrinsics.throwUninitializedPropertyAccessException("localeId");
			throw null;
		}
		// Both the locale and the strings held by ErrorStrings for this id are released after the
		// base finish runs.
		ErrorStrings.releaseLocale(id);
		String localeId = this.localeId;
		if (localeId == null) {
			Intrinsics.throwUninitializedPropertyAccessException("localeId");
			throw null;
		}
		ErrorStrings.releaseStrings(localeId);
	}

	@Override
	protected void doRun() {

		Locale defaultLocale = Locale.getDefault();
		String language = defaultLocale.getLanguage();
		Intrinsics.checkNotNullExpressionValue(language, "defaultLocale.language");
		String country = defaultLocale.getCountry();
		Intrinsics.checkNotNullExpressionValue(country, "defaultLocale.country");
		String localeId = ErrorStrings.makeLocaleId(language, country);
		this.localeId = localeId;
		// A null id from makeLocaleId ends the task with an uninitialized-property exception
		// before anything is loaded.
		if (localeId == null) {
			Intrinsics.throwUninitializedPropertyAccessException("localeId");
			throw null;
		}
		this.language = ErrorStrings.getLanguage(localeId);
		String[] supported = DebugConfig.supportedLocales;
		ArrayList<String> result = new ArrayList<>(CollectionsKt.listOf(Arrays.copyOf(supported, supported.length)));
		String lang = this.language;
		// The lookup uses the bare language, not the full id; on a hit localeId keeps its
		// language-plus-country form.
		int i = CollectionsKt.indexOf(result, lang);
		// Example: a device language "xx" not in the list sets both fields to "en", so the
		// translation branch below is skipped.
		if (i == -1) {
			this.localeId = "en";
			this.language = "en";
		}
		Context context = AndroidApp.Companion.getInstance().getContext();
		InputStream input = context.getResources().openRawResource(yo.app.R.raw.locale_en);
		Intrinsics.checkNotNullExpressionValue(input, "context.resources.openRawResource(R.raw.locale_en)");
		Host.getInstance().getResources2().loadLocale(input, "en");
		if (!Flags.silent) {
			Logger.logInfo(Intrinsics.stringPlus("locale lang=", this.language));
		}
		// English is already loaded, load the translation for other languages
		String loadedLanguage = this.language;
		if (loadedLanguage != null && !Intrinsics.areEqual(loadedLanguage, "en")) {
			InputStream translationInput = context.getResources().openRawResource(yo.app.R.raw.locale);
			Intrinsics.checkNotNullExpressionValue(translationInput, "context.resources.openRawResource(R.raw.locale)");

			HostResources resources = Host.getInstance().getResources2();
			String id = this.localeId;
			if (id == null) {
				Intrinsics.throwUninitializedPropertyAccessException("localeId");
				throw null;
			}
			// The translation is keyed by the full locale id, while English above is keyed by
			// "en".
			resources.loadLocale(translationInput, id);
		}
	}
}
