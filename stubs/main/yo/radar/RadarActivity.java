package yo.radar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the radar library's map screen (the rain/cloud radar map is a separate library, not
 * rebuilt): it opens, says the radar map is not available and shows the position it was asked
 * for; Back closes it with RESULT_CANCELED like the real screen.
 */
public class RadarActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double lat = getIntent().getDoubleExtra("extra_lat", Double.NaN);
        double lon = getIntent().getDoubleExtra("extra_long", Double.NaN);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Radar map is not available\n" + (Double.isNaN(lat) ? "" : lat + ", " + lon));
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
