/*
 * Produces a persistent client id stored under "client_id" in HostPrefs and completes the Task2
 * once one exists. doStart finishes at once when an id is already saved. Otherwise it either
 * generates a random UUID (Huawei store builds or no Google Play services) or asks Firebase
 * Installations for its id asynchronously, and onInstallationId receives that answer. A failed
 * Firebase request falls back to a random UUID. Every path sanitizes the value through
 * AnalyticsFixer and ends in saveClientId, which writes the preference and then calls done().
 */
package yo.host;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.UUID;

import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.util.AnalyticsFixer;

import rs.lib.mp.task.Task2;

import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.prefs.HostPrefs;

public final class ClientIdLoader extends Task2 {
    private final void onInstallationId(Task task) {
        // The Firebase callback can arrive after this task has already finished; returning here
        // keeps the id from being written and done() from being called a second time.
        if (isFinished()) {
            return;
        }

        if (task.isSuccessful()) {
            Object v = task.getResult();
            if (v == null) throw new IllegalStateException("Required value was null.");

            saveClientId(AnalyticsFixer.INSTANCE.sanitize((String)v));
        } else {
            saveClientId(generateClientId());
        }
    }

    private final String generateClientId() {
        UUID uuid = UUID.randomUUID();
        String v = uuid.toString();
        return AnalyticsFixer.INSTANCE.sanitize(v);
    }

    @Override
    protected void doStart() {
        String v = HostPrefs.getString("client_id");
        if (v != null) {
            done();
            return;
        }

        // These builds skip Firebase entirely and finish synchronously with a locally generated
        // id.
        if (PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI || LocationSettingsNavigator.isGmsUnavailable()) {
            saveClientId(generateClientId());
        } else {
            Task<String> installationId = FirebaseInstallations.getInstance().getId();
            installationId.addOnCompleteListener(new OnCompleteListener<String>(){

                @Override
				public void onComplete(Task<String> task) {
                    onInstallationId(task);
                }
            });
        }
    }

    /**
     * The preference is written before done(), so anything that runs on completion can already
     * read "client_id".
     */
    private final void saveClientId(String clientId) {
        HostPrefs.setString("client_id", clientId);
        done();
    }
}
