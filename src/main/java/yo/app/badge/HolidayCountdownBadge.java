/*
 * Promo badge that shows an icon around a fixed calendar date and, in the days before it, a day
 * count over the icon. The constructor builds the icon and label, scales the icon to the label's
 * height, and subscribes to the moment model's location and day changes. Each of those calls
 * update, which recomputes the day distance, visibility and count. When availability flips, update
 * dispatches a PromoItemEvent so the owner can query isAvailable again. doDispose removes both
 * subscriptions.
 */
package yo.app.badge;

import app.core.textures.CoreView;

import rslib.android.sprite.text.TextSprite;
import app.timeline.FrameSpec;

import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.time.CalendarFactory;
import java.util.Calendar;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.gl.ui.UiTheme;

import yo.app.App;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.mp.model.location.moment.MomentModel;

public class HolidayCountdownBadge extends PromoItem {
    /**
     * When true, the icon and count are shown whatever the date, and the distance is measured from
     * the moment model's time instead of the current clock.
     */
    public static boolean alwaysShow;
    private App context;
    private TextureSprite icon;

    /**
     * Reacts only to change events whose flags report a full change; partial moment changes leave
     * the badge as it is.
     */
    private LibEventListener locationChangeListener = (LibEventListener<LibEvent>)e -> {
        if (((ChangeFlags)((ValueEvent)e).value).all) {
            update();
        }
    };
    private LibEventListener dayChangeListener = (LibEventListener<LibEvent>) e -> {
        update();
    };
    private float labelHeight;

    private TextSprite label;
    /**
     * Last computed availability; update compares against it so the PromoItemEvent fires only on
     * transitions.
     */
    private boolean visible = false;

    public HolidayCountdownBadge(App app) {
        context = app;
        TextureAtlas atlas = CoreView.getThreadInstance().uiAtlas;
        icon = new TextureSprite(atlas.getTextureRegion("holy"));
        addChild(icon);
        UiTheme theme = app.getView().glView.renderer.getStage().getUiManager().getTheme();

        TextSprite label = new TextSprite(theme.getTimeFontStyle());
        label.setText("?");
        label.alignment = 0;
        FrameSpec shadowSpec = new FrameSpec(0x888888, 0.8f);
        shadowSpec.heightScale = 2.0f;
        shadowSpec.widthScale = 2.0f;
        label.setShadow(shadowSpec);
        addChild(label);
        this.label = label;
        labelHeight = this.label.getHeight() * 0.89f;

        // Makes 80% of the icon's height equal the label's scaled height; e.g. label height 20
        // gives 17.8, and with a 40 px icon s = 17.8 / 32 ≈ 0.556.
        float s = labelHeight / (icon.getHeight() * 0.8f);

        icon.setScaleX(s);
        icon.setScaleY(s);
        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.eventDispatcher.add(locationChangeListener);
        momentModel.day.changeEvent.add(dayChangeListener);
        // First evaluation, so visibility and the count are correct before any model change
        // arrives.
        update();
    }

    private void update() {
        MomentModel model = context.getModel().getMomentModel();
        float timeZone = model.moment.getTimeZone();
        long now = TimeUtil.now(timeZone);
        if (alwaysShow) {
            now = model.moment.getTime();
        }

        // Target date as (field, value) pairs: month 11, then day 24, or day 31 for locations that take the other date
        Calendar calendar = CalendarFactory.create();
        calendar.clear();
        // Starting from the current time keeps the current year; fields 2 and 5 are Calendar.MONTH
        // and Calendar.DAY_OF_MONTH, and Calendar months count from zero.
        calendar.setTimeInMillis(TimeUtil.now(timeZone));
        calendar.set(2, 11);
        calendar.set(5, 24);
        // Locations that report celebratesNewYear overwrite the day, so the target moves to the
        // other date in the same month.
        if (model.location.getInfo().celebratesNewYear()) {
            calendar.set(2, 11);
            calendar.set(5, 31);
        }

        long dayDelta = TimeUtil.daysBetween(calendar.getTimeInMillis(), now);
        // The icon shows for a delta from -1 to 7 inclusive; e.g. 3 shows it, while 8 or -2 hides
        // it.
        boolean visible = dayDelta >= -1L && dayDelta <= 7L || alwaysShow;
        if (this.visible != visible) {
            this.visible = visible;
            // The panel adds or removes the badge as its availability changes.
            events.dispatch(new PromoItemEvent(this));
        }
        icon.setVisible(visible);
        // The count is narrower: only deltas 1 to 7, so at 0 and -1 the icon appears with no
        // number.
        visible = dayDelta > 0L && dayDelta <= 7L || alwaysShow;
        label.setVisible(visible);
        if (visible) {
            label.setText("" + dayDelta);
        }

        // Requests a new layout because the label's text and width may have changed.
        invalidate();
    }

    @Override
    public boolean isAvailable() {
        return visible;
    }

    @Override
    protected void doDispose() {
        MomentModel model = context.getModel().getMomentModel();
        model.day.changeEvent.remove(dayChangeListener);
        model.eventDispatcher.remove(locationChangeListener);
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        icon.setX(0.0f);
        icon.setY(0.0f);
        // Centres the label on a point at 45% of the icon's width and sets its y to minus a fifth
        // of the icon's height.
        label.setX(icon.getWidth() * 0.45f - label.getWidth() / 2.0f);
        label.setY(-icon.getHeight() * 0.2f);
        // The size follows the icon only; the label's offset does not enlarge the reported bounds.
        setSize(icon.getWidth(), icon.getHeight());
    }
}
