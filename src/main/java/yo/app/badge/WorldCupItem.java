/*
 * Spinning ball badge that appears up to three days before and during the period between startTime
 * and endTime, and starts the football game when tapped. update derives availability and
 * visibility from the location's time. While on stage a 16 ms timer spins the ball and, unless the
 * tip was already shown, shows a tip bubble one second after the badge is added;
 * afterLayoutListener keeps it aimed at the ball and TipDismissListener records it as seen when it
 * closes.
 */
package yo.app.badge;

import rs.lib.mp.Flags;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.MpCalendar;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timer;
import lib.android.AndroidApp;
import lib.android.BuildFlags;
import app.timeline.FrameSpec;
import app.timeline.TapListener;
import rslib.android.gl.ui.TipBubble;
import rslib.android.sprite.text.TextSprite;
import yo.app.App;
import yo.app.guide.GuideController;
import yo.app.football.FootballScene;
import yo.host.prefs.tips.BallTipPrefs;
import yo.host.prefs.HostPrefs;
import yo.lib.mp.model.location.moment.MomentModel;
import app.core.textures.CoreView;

public class WorldCupItem extends PromoItem {

    private App host;
    private MomentModel location;
    private TextureSprite ball;

    /**
     * Runs after each screen layout: drops the tip when the parent container is hidden and
     * otherwise re-aims it at the ball's new position.
     */
    private LibEventListener<LibEvent> afterLayoutListener = new LibEventListener<LibEvent>()
    {

        @Override
        public void onEvent(LibEvent e)
        {
            if(tipBubble == null) {
                return;
            }
            if(!parent.isVisible() && tipBubble != null) {
                tipBubble.dispose();
                tipBubble = null;
                return;
            }
            positionTip();
        }
    };
    private LibEventListener<LibEvent> spinListener = new LibEventListener<LibEvent>()
    {

        @Override
        public void onEvent(LibEvent e)
        {
            ball.setRotation(ball.getRotation() + spinSpeed);
            // A tipDeadline of -1 means no tip is pending; it is reset before showing, so the tip
            // appears at most once per deadline, and it is skipped if the badge is hidden at that
            // moment.
            if(tipDeadline != -1L && System.currentTimeMillis() > tipDeadline)
            {
                tipDeadline = -1L;
                if(WorldCupItem.this.isVisible()) {
                    showTip();
                }
            }
        }
    };
    private LibEventListener<LibEvent> updateListener = e -> update();
    private final TapListener.TapHandler tapHandler = t -> onTap(t);
    private TextSprite dayLabel;
    private float ballSize;
    private Timer timer;
    private LibEventListener<LibEvent> tipDismissListener = new TipDismissListener(this);

    private float spinSpeed;
    TipBubble tipBubble;
    /**
     * Wall-clock time in ms at which the tip should appear, or -1 when none is pending.
     */
    private long tipDeadline;
    private long startTime;
    private long endTime;
    private boolean available;
    private TapListener touchController;
    private PointF point;

    public WorldCupItem(App app)
    {
        super();
        // Added to the ball's rotation on every timer tick.
        spinSpeed = 0.004363323F;
        tipDeadline = -1L;
        touchController = new TapListener();
        point = new PointF();
        host = app;
        TextureAtlas uiAtlas = CoreView.getThreadInstance().uiAtlas;
        location = host.getModel().getMomentModel();
        UiManager uiManager = host.getView().getRenderer().getUiManager();
        float scaledDp = uiManager.dpScale;
        ball = new TextureSprite(uiAtlas.getTextureRegion("soccer-ball"));
        ball.name = "ball";
        // The pivot is at the centre so rotation spins the ball in place; x and y then refer to
        // its centre.
        ball.setPivotX(ball.getWidth() / 2.0F);
        ball.setPivotY(ball.getHeight() / 2.0F);
        setInteractive(true);
        touchController.attach(this, tapHandler);
        minTouchHeight = minTouchWidth = scaledDp * 50.0F;
        addChild(ball);
        FontSpec fontss = uiManager.getStyles().getTimeFontStyle();
        TextSprite textS = new TextSprite(fontss);
        textS.setText("?");
        textS.alignment = 0;
        FrameSpec frames = new FrameSpec(8947848, 0.8F);
        frames.heightScale = 2.0F;
        frames.widthScale = 2.0F;
        textS.setShadow(frames);
        addChild(textS);
        dayLabel = textS;
        addChild(dayLabel);
        // Scales the ball so its height equals the time font size, e.g. a 30 px font and a 60 px
        // texture give 0.5; ballSize keeps the scaled width for layout.
        float scale = fontss.getSize() * 1.0F / ball.getHeight();
        ball.setScaleX(scale);
        ball.setScaleY(scale);
        ballSize = ball.getWidth();
        timer = new Timer(16L);
        MpCalendar cal = PlatformKt.createUtcCalendar();
        cal.set(1, 2018);
        cal.set(2, 5);
        cal.set(5, 14);
        // Both bounds come from one UTC calendar, so they are compared as UTC milliseconds.
        startTime = cal.toMillis();
        cal.set(1, 2018);
        cal.set(2, 6);
        cal.set(5, 14);
        endTime = cal.toMillis();
        boolean debug = Flags.debug;
    }

    private void action()
    {
        if(BuildFlags.isLocked) {
            return;
        }
        // A tap cancels any pending tip and hides a visible one.
        if(tipDeadline != -1L) {
            tipDeadline = -1L;
        }
        if(tipBubble != null) {
            tipBubble.hide();
        }
        GuideController guideController = host.getMediaController();
        // Only one game at a time: a tap while a game runs starts no other, but still marks the
        // tip as shown.
        if(guideController.getGame() == null) {
            FootballScene football = new FootballScene(host);
            guideController.startGame(football);
        }
        AndroidApp.getInstance().mainThreadController.enqueue(() -> {
            BallTipPrefs.markShown();
            return null;
        });
    }

    private void onTap(AbstractEvent event) {
        action();
    }

    private void positionTip()
    {
        DisplayObject screen = host.getView().screen;
        // Because of the pivot, the ball's coordinates are its centre, so half its size is
        // subtracted to get the top-left before converting to screen space.
        point.set(ball.getX() - ball.getWidth() / 2.0F, ball.getY() - ball.getHeight() / 2.0F);
        PointF globalPoint = localToGlobal(point, point);
        PointF screenPoint = screen.globalToLocal(globalPoint, globalPoint);
        Rectangle rect = new Rectangle(screenPoint.x, screenPoint.y, ball.getWidth(), ball.getHeight());
        tipBubble.setTarget(rect);
    }

    private void showTip()
    {
        // Disposes any earlier bubble first, so only one is on screen.
        DisplayObjectContainer oldBubble = tipBubble;
        if(oldBubble != null) {
            oldBubble.dispose();
        }
        (tipBubble = new TipBubble()).setPlacement(TipBubble.PLACEMENT_DEFAULT);
        tipBubble.setMargin(0);
        tipBubble.setText(ErrorStrings.get("Tap the ball to play"));
        tipBubble.setDuration(5000L);
        tipBubble.init();
        DisplayObjectContainer screen = host.getView().screen;
        UiTheme styles = host.getView().getRenderer().getUiManager().getStyles();
        tipBubble.setFontStyle(styles.getSmallFontStyle());
        screen.addChild(tipBubble);
        positionTip();
        tipBubble.show();
        // addOnce, so the dismiss listener handles this bubble's finish only.
        tipBubble.onFinish.addOnce(tipDismissListener);
    }

    private void update() {
        long moment = Clock.getOffset(location.location.getInfo().getServerInfo().getTimeZoneOffset());
        // d counts days to startTime and days counts days to endTime, both from the location's
        // time-zone adjusted clock.
        long d = Clock.daysUntil(startTime, moment);
        long days = Clock.daysUntil(endTime, moment);
        // Example: d 2 shows the ball at full alpha with label 2; d 0 and days 5 is running, with
        // the ball at 0.6 alpha and no label; d 5 hides everything and makes the item unavailable.
        boolean isRunning = (d <= 0L) && (days >= 0L);
        boolean showTime = d > 0L && d <= 3.0F;
        available = isRunning || showTime;
        boolean showBall = showTime || isRunning;
        ball.setVisible(showBall);
        String msg = d + " days left to World Cup in Russia";
        if(showBall) {
            ball.setAlpha(1.0F);
            if(isRunning) {
                ball.setAlpha(0.6F);
            }
        }
        dayLabel.setVisible(showTime);
        if(showTime) {
            dayLabel.setText("" + d);
        }
        invalidate();
    }

    @Override
    public boolean isAvailable()
    {
        return available;
    }

    @Override
    protected void doDispose()
    {
        touchController.detach();
        if(tipBubble != null)
        {
            tipBubble.dispose();
            tipBubble = null;
        }
        super.doDispose();
    }

    @Override
    protected void doLayout()
    {
        float scaleDp = host.getView().getRenderer().getUiManager().dpScale;
        float gap = 4.0F * scaleDp;
        // Positions are cast to int to land on whole pixels; the ball's centre sits 8 dp plus half
        // a ball in from the left and half a ball from the top.
        ball.setX((int)((scaleDp * 8.0F) + (ballSize / 2.0F)));
        ball.setY((int)(ballSize / 2.0F));
        dayLabel.setX((int)((ball.getX() + (ballSize / 2.0F)) + gap));
        dayLabel.setY((int)(ball.getY() - (dayLabel.getHeight() / 2.0F)));
        // Width covers the ball, a gap on either side of the label and the label itself; height is
        // the ball plus one gap.
        setSize((ballSize + (2.0F * gap)) + dayLabel.getWidth(), ballSize + gap);
    }

    @Override
    protected void doStageAdded()
    {
        location.moment.onChange.add(updateListener);
        timer.onTick.add(spinListener);
        timer.start();
        update();
        // Schedules the tip one second ahead unless it was already shown or HostPrefs disables it.
        if(!BallTipPrefs.isShown() && HostPrefs.isEnabled()) {
            tipDeadline = System.currentTimeMillis() + 1000L;
        }
        host.getView().screen.getOnAfterLayout().add(afterLayoutListener);
    }

    @Override
    protected void doStageRemoved()
    {
        // Mirrors doStageAdded, detaching the layout, moment and tick listeners and stopping the
        // spin.
        host.getView().screen.getOnAfterLayout().remove(afterLayoutListener);
        location.moment.onChange.remove(updateListener);
        timer.onTick.remove(spinListener);
        timer.stop();
    }

    @Override
    public void start()
    {
        update();
    }
}
