/*
 * Acts as a bitmap texture whose image is loaded from a server-relative appdata path. The
 * constructor gives the base class a builder that creates the download-and-decode task, then marks
 * the file as used once and again on each half-day tick of the stage. Each usage mark is posted to
 * the app's thread controller, where it is reported to the app-data repository together with the
 * texture expiration age. doDispose removes the tick listener that the constructor added to the
 * stage.
 */
package yo.lib.gl.stage.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import lib.android.AndroidApp;
import app.texture.BitmapTexture;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.device.GlStageRenderer;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public final class AppdataTexture extends BitmapTexture {
    private final Stage stage;
    private final String serverPath;
    /**
     * Held in a field so that doDispose can remove the exact instance that was added.
     */
    private final LibEventListener<Object> onHalfDayTick;

    public AppdataTexture(Stage stage, String serverPath, int filter) {
        super(((GlStageRenderer)stage.getRenderer()).getTextureManager(), filter);

        this.onHalfDayTick = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                markFileUsage();
            }
        };

        this.stage = stage;
        this.serverPath = serverPath;
        this.setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));
        markFileUsage();
        stage.getOnHalfDayTick().addListener(this.onHalfDayTick);
        this.setFilter(filter);
    }

    private final void markFileUsage() {
        AndroidApp.Companion.getInstance().threadController.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                long ageInPast = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
                YoRepository.INSTANCE.getAppDataRepository().markFileUsage(getServerPath(), ageInPast);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void doDispose() {
        this.stage.getOnHalfDayTick().removeListener(this.onHalfDayTick);
    }

    public final String getServerPath() {
        return this.serverPath;
    }

    public final Stage getStage() {
        return this.stage;
    }
}
