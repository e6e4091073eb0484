/*
 * Moves app state in and out of the Options JSON document: unit system, widget instances and
 * weather. load reloads the data store, then reads the unitSystem, widgets and weather nodes in
 * that order. save writes the unitSystem and widgets nodes back. startListening must run on the
 * main thread; it enables modifications on Options and registers two listeners. Weather events
 * rewrite the "weather" node and invalidate Options, and Options' before-save event calls save, so
 * unit system and widgets are written just before each save. Nodes cross between the org.json and
 * kotlinx JSON libraries by stringifying and re-parsing.
 */
package yo.host.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.weather.WeatherManager;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.units.UnitSystem;
import rs.lib.mp.units.UnitManager;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import lib.android.AndroidLog;
import lib.android.util.PathUtils;
import lib.android.json.JsonUtil;

import yo.host.Host;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInstanceStore;

public final class OptionsStorage {
	public static final Companion Companion = new Companion(null);

	private final DebugConfig model;

	/**
	 * Registered on Options.onBeforeSave by startListening.
	 */
	private final LibEventListener<LibEvent> beforeSaveListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			OptionsStorage.this.save();
		}
	};

	/**
	 * Created in the constructor, and added to WeatherManager.listeners by startListening.
	 */
	private final LibEventListener<LibEvent> weatherListener;

	public OptionsStorage(DebugConfig model) {
		Intrinsics.checkNotNullParameter(model, "model");
		
		this.model = model;
		this.weatherListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent e) {
				// Weather state is re-serialized into the options "weather" node on every weather
				// event, converting between the two JSON libraries via a string, and saved.
				Map<String, JsonElement> root = new LinkedHashMap();
				WeatherManager.Companion.toJson(root);
				JSONObject jsonObject = JsonUtil.toJsonObject(JsonUtils.stringify(new JsonObject(root)));
				JsonUtil.set(Options.getWrite().getJson(), "weather", jsonObject);
				Options.getWrite().invalidate();
			}
		};
	}

	private final void loadUnitSystem() {
		Options options = Options.getRead();
		final Ref.ObjectRef<String> ref = new Ref.ObjectRef<>();
		JsonElement selectedNode;
		JSONObject json = options.getJson();
		// The stored node is read back as a string and parsed into a kotlinx element before
		// "selected" is looked up.
		String usNode = JsonUtil.asString(JsonUtil.optValue(json, "unitSystem"));
		if (usNode != null) {
			selectedNode = JsonUtils.parse(usNode);
			ref.element = JsonUtils.optString(selectedNode, "selected");
		} else {
			selectedNode = (JsonElement) null;
		}
		// A missing node or a missing "selected" field falls back to UnitManager's default id.
		if (ref.element == null) {
			ref.element = UnitManager.getDefaultId();
		}
		UnitSystem unitSystem = UnitManager.find((String) ref.element);
		// An unknown id is logged and replaced with "us"; if "us" cannot be found either, an
		// IllegalStateException is thrown.
		if (unitSystem == null) {
			AndroidLog.severe(Intrinsics.stringPlus("Unexpected unit system, id=", ref.element));
			ref.element = "us";
			unitSystem = UnitManager.find("us");
			if (unitSystem == null) {
				throw new IllegalStateException("Required value was null.");
			}
		}
		// Only the "custom" system reads customUnitSystem. If that node is absent the problem is
		// only logged, and the system keeps whatever values it already had.
		if (Intrinsics.areEqual(ref.element, "custom") && selectedNode != null) {
			JsonObject customUnitSystemNode = JsonUtils.getObject(selectedNode, "customUnitSystem");
			if (customUnitSystemNode == null) {
				AndroidLog.severe("customUnitSystem node missing");
			} else {
				unitSystem.readFrom(customUnitSystemNode);
				unitSystem.apply();
			}
		}
		// The current system is switched on the UI thread. The Ref holder lets the callback read
		// the id as finally settled above, including the "us" fallback.
		PlatformKt.getPlatformFactoryAlt().runOnUiThread(new Function0<Object>() {
			@Override
			public final Object invoke() {
				UnitManager.setCurrent((String) ref.element);
				return Unit.INSTANCE;
			}
		});
	}

	private final void loadWeather() {
		String weatherNode = JsonUtil.toJsonString((JSONObject) JsonUtil.get(Options.getRead().getJson(), "weather"));
		// The weather node is parsed and handed to WeatherManager only when it converts to a
		// non-null string.
		if (weatherNode != null) {
			JsonObject jsonObject = JsonElementKt.getJsonObject(JsonUtils.parse(weatherNode));
			WeatherManager.Companion.fromJson(jsonObject);
		}
	}

	private final void loadWidgets() throws JSONException {
		Options options = Options.getRead();
		// JSONException propagates to load, which rethrows it unchecked.
		this.model.getWidgetInstanceStore().load((JSONObject) JsonUtil.get(options.getJson(), "widgets"));
	}

	private final void saveUnitSystem() {
		Map<String, JsonElement> container = new LinkedHashMap();
		UnitSystem unitSystem = UnitManager.getCurrent();
		String id = unitSystem.getId();
		// "selected" always holds the current system's id. For "custom", a customUnitSystem object
		// is added and filled by writeTo.
		JsonUtils.putString(container, "selected", id);
		if (PathUtils.isSamePath(id, "custom")) {
			Map<String, JsonElement> customNode = new LinkedHashMap();
			container.put("customUnitSystem", new JsonObject(customNode));
			unitSystem.writeTo(customNode);
		}
		JSONObject unitSystemNode = JsonUtil.toJsonObject(JsonUtils.stringify(new JsonObject(container)));
		Options options = Options.getWrite();
		// Removing and then putting replaces any earlier unitSystem node.
		JsonUtil.remove(options.getJson(), "unitSystem");
		JsonUtil.put(options.getJson(), "unitSystem", unitSystemNode);
	}

	private final void saveWidgets() throws JSONException {
		Options options = Options.getWrite();
		// When the document is null, a non-fatal report is logged and the widgets node is not
		// written.
		if (options.getJson() == null) {
			CrashReporter.Companion.logException(new IllegalStateException("options.getJson() is null, skipped"));
			return;
		}
		WidgetInstanceStore widgetStore = this.model.getWidgetInstanceStore();
		// The old node is dropped and a fresh empty object inserted before the store fills it, so
		// entries from the previous node do not survive.
		JsonUtil.remove(options.getJson(), "widgets");
		JSONObject widgetsNode = new JSONObject();
		options.getJson().put("widgets", widgetsNode);
		widgetStore.save(widgetsNode);
	}

	public final void onLocationInfosUpdated() {
		// The node is removed and Options invalidated only when "locations" exists; otherwise
		// nothing changes.
		if (JsonUtil.optValue(Options.getRead().getJson(), "locations") != null) {
			AndroidLog.debug("Options", "handleLocationInfosUpdate: dropping locations node");
			JsonUtil.remove(Options.getWrite().getJson(), "locations");
			Options.getWrite().invalidate();
		}
	}

	public final void load() {
		try {
			// The data store is reloaded first, so the reads below see stored data.
			Host.getInstance().getDataStore().reload();
			loadUnitSystem();
			loadWidgets();
			loadWeather();
		} catch (JSONException ex) {
			// JSON errors during loading become an unchecked exception, whereas save only logs
			// them.
			throw new RuntimeException(ex);
		}
	}

	public final void startListening() {
		ThreadAssert.assertMainThread();
		Options options = Options.getRead();
		options.enableModifications();
		options.enableMainThreadProtection();
		WeatherManager.listeners.add(this.weatherListener);
		Options.getRead().onBeforeSave.add(this.beforeSaveListener);
	}

	public final void save() {
		try {
			this.saveUnitSystem();
			this.saveWidgets();
		} catch (JSONException ex) {
			AndroidLog.severe(rs.lib.mp.Logger.stackTraceOf(ex));
		}
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
