/*
 * Publishes the selected location to Firebase App Indexing as an indexable document plus a started
 * view action, and replaces them when the location changes. startIndexing subscribes to the
 * location-change event and indexes once; each later event reaches updateAppIndex. updateAppIndex
 * ends the previous action before it starts the next one. stopIndexing unsubscribes, ends the open
 * action and clears the cached id, so the next start indexes again even for the same location.
 * Context comes from the fragment on each call.
 */
package yo.activity;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.host.Host;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.StreetMenController;

class AppIndexHelper {
    /**
     * The action currently started with FirebaseUserActions. It is non-null between a start and
     * its matching end.
     */
    private Action myAppIndexAction;
    /**
     * Resolved id that was last handled. It is compared against the new id to skip work when the
     * selection resolves to the same place.
     */
    private String locationId;
    private final MainFragment fragment;

    public AppIndexHelper(MainFragment fragment) {
        this.fragment = fragment;
    }
    
    public void init() {
    }
    
    private LibEventListener<LibEvent> locationListener = e -> {
    	onLocationChanged(e);   
    };
    
    private void onLocationChanged(LibEvent e) {
    	updateAppIndex();
    }
    
    private void updateAppIndex()  {
		AndroidApp.getInstance().assertThread();
    	StreetMenController streetMenController = Host.getInstance().getModel().getStreetMenController();
        String llocationId = streetMenController.getSelectedLocationId();
        // The raw id may be "#home". The resolved id is used for the comparison and the URL, while
        // the raw id decides whether the plain home title and URL are kept.
        String locationId = streetMenController.resolveLocationId(llocationId);
        
        if (PathUtils.isEqual(this.locationId, locationId)) {
        	return;
        }

        if(myAppIndexAction != null) {
        	Context context = fragment.getContext();
            FirebaseUserActions.getInstance(context).end(myAppIndexAction);
            myAppIndexAction = null;
        }

        // The id is stored before the info lookup below. If that lookup fails, the old action is
        // already ended and nothing is indexed until the location changes again.
        this.locationId = locationId;
        
		String title = ErrorStrings.localize("Weather");
		String url = "http://weatherapp.example/weather.php";
        // Home keeps the title "Weather" and the base URL. Any other location adds its city name
        // to the title and a location_id query parameter to the URL.
        if (locationId != null && !"#home".equals(llocationId)) {
        	LocationInfo info = LocationInfoCollection.requireInfo(locationId);
			if (info == null) {
				Logger.warn("info missing for locationId=" + locationId + ", skipped");
				return;
			}
            title += " " + info.getCityName();
            url = "http://weatherapp.example/weather.php?location_id=" + locationId;
        }

        String appName = fragment.getActivity().getPackageName();

        Indexable noteToIndex = Indexables.digitalDocumentBuilder()
                .setName(title)
                .setUrl(url)
                .build();
        
        Context context = fragment.getContext();
        // The index update runs asynchronously. A failure is only logged, and only when
        // LocationSettingsNavigator.isAvailable() is false.
        Task<Void> task = FirebaseAppIndex.getInstance(context).update(noteToIndex);
        task.addOnSuccessListener((Void v) -> {
        });
        task.addOnFailureListener(e -> {
        	if (!LocationSettingsNavigator.isAvailable()) Logger.warn("App Indexing API: Failed to add note to index. " + e.getMessage());
        });
        
        // The view action is kept in a field so that the next location change or stopIndexing can
        // end it.
        myAppIndexAction = Actions.newView(title, url);

        FirebaseUserActions.getInstance(context).start(myAppIndexAction);
	}
    
	public void startIndexing()  {
		Host.getInstance().getModel().getStreetMenController().onLocationChange.addListener(this.locationListener);
		updateAppIndex();
	}
	
	public void stopIndexing() {
		Host.getInstance().getModel().getStreetMenController().onLocationChange.removeListener(this.locationListener);
        if (myAppIndexAction != null) endIndexing();
        // Clearing the id makes the next startIndexing index even an unchanged location.
        locationId = null;
	}
	
	private void endIndexing() {
		if (myAppIndexAction == null) {
		    Logger.trace("myAppIndexAction is null");
		    return;
		}
		
		Context context = fragment.getContext();
	    FirebaseUserActions.getInstance(context).end(myAppIndexAction);
	    myAppIndexAction = null;
	}
}
