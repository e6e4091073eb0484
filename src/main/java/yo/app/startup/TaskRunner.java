/*
 * Holds a fixed list of scripts, here one SummerPromoTask, and starts them in turn, cycling back
 * to the first. Construction also selects a location, applies an en_uk metric city locale and
 * queues a location info refresh on the main queue. Tasks reach the app, the city entry and
 * bundled weather JSON through it.
 */
package yo.app.startup;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Logger;
import rs.lib.mp.thread.ThreadController;
import lib.android.util.PathUtils;

import rs.lib.mp.file.FileUtils;
import rs.lib.mp.script.Script;

import yo.app.App;
import yo.app.CityCatalog;
import yo.host.Host;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * Runs tasks.
 */
public class TaskRunner {
	private Script[] tasks;
    private int taskIndex;
    private Script currentTask;
    private App app;
	/**
	 * City entry built in the constructor; SummerPromoTask takes the location name from its
	 * localizedName.
	 */
	public CityCatalog.CityEntry listener;

    public TaskRunner(App app) {
        this.app = app;
        float scale = Logger.scale;
        Script[] array = new Script[1];
        array[0] = new SummerPromoTask(this);
        this.tasks = array;
        this.taskIndex = 0;
        app.getModel().getLocation().select("2640729");
        CityCatalog.CityEntry entry = new CityCatalog.CityEntry();
		entry.localeCode = "en_uk";
		entry.localeOverride = "en";
		entry.units = "metric";
        this.listener = entry;
        CityCatalog.applyCityLocale(entry);
        ThreadController.getInstance().mainQueue.post(new Function0<Unit>() {
	        @Override
	        public Unit invoke() {
		        LocationInfoCollection c = Host.getInstance().getModel().getLocationInfoCollection();
		        c.invalidate();
		        c.apply();
		        return null;
	        }
        });
    }

    public App getApp() {
        return this.app;
    }

    public JsonObject loadForecastJson(String name) {
    	String path = "weather/" + name + ".js";
	    JsonObject json = null;
        try {
            json = FileUtils.readJsonAsset(path);
        } catch (IOException e) {
	        e.printStackTrace();
        }
	    // A read error is printed and then reported as this RuntimeException, so callers never get
	    // null.
	    if (json == null)	throw new RuntimeException("json load error, path: " + path);
	    return json;
    }

    public void restart() {
        runNextTask();
    }

    public void runNextTask() {
        Script script = this.currentTask;
        if (script != null) {
            script.cancel();
        }
        // Wraps after the last task, so with one task each call cancels and restarts the same
        // SummerPromoTask.
        if (this.taskIndex == this.tasks.length) {
            this.taskIndex = 0;
        }

        this.currentTask = this.tasks[this.taskIndex];
        this.currentTask.start();
        this.taskIndex++;
    }
}
