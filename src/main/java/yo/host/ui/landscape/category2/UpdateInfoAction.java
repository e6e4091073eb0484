/*
 * Merges a freshly read LandscapeInfo into the shared LandscapeInfoCollection when invoked;
 * CloudLandscapeRepository posts it to the platform instead of running it on its worker thread. An
 * unseen id adds the info itself. A known id keeps the cached object and only swaps in the new
 * manifest, so holders of that object see the update. An info without an id throws.
 */
package yo.host.ui.landscape.category2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

final class UpdateInfoAction extends Lambda implements Function0 {
    final LandscapeInfo info;

    public final void run() {
        String id = info.getId();
        if (id == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LandscapeInfo cached = LandscapeInfoCollection.get(id);
        if (cached == null) {
            LandscapeInfoCollection.put(info);
        } else {
            cached.setManifest(info.getManifest());
        }
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    UpdateInfoAction(LandscapeInfo info) {
        super(0);
        this.info = info;
    }
}
