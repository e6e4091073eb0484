package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import yo.host.TestYoWindowApplication;

/**
 * Intents that open the main screen: an image shared to the app opens the photo editor with it
 * (the package check of incoming intents lets it through: the build is the unlimited edition).
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingIntentTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static MainActivity start(Intent intent) throws InterruptedException {
        intent.setClassName("yo.app", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestYoWindowApplication.awaitHostLoad();
        return controller.get();
    }

    @Test
    public void sharedImageOpensThePhotoEditor() throws Exception {
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        MainActivity activity = start(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("yo.valdero.activity.ValdeRoActivity", started.getComponent().getClassName());
        assertEquals(image, started.getData());
    }
}
