// Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview, not served here): an
// overlay over the activity's window that dims everything but a circle around the target view and
// shows a title; touching it dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The showcase overlay. The hole is a circle around the target's bounds, grown by shapePadding;
 * the title sits below the hole when the target is in the upper half, above it otherwise.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnTouchListener {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private View target;
    private int maskColour = Color.argb(0xDD, 0x33, 0x50, 0x75);
    private int shapePadding;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private boolean targetTouchable;
    private boolean shown;
    private float centerX;
    private float centerY;
    private float radius;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.titleView = new TextView(context);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTextSize(20f);
        this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(this.titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnTouchListener(this);
    }

    /**
     * Adds the overlay to the activity's window; false when it is already shown.
     */
    public boolean show(Activity activity) {
        if (this.shown) {
            return false;
        }
        this.shown = true;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (IShowcaseListener listener : new ArrayList<>(this.listeners)) {
            listener.onShowcaseDisplayed(this);
        }
        return true;
    }

    /**
     * Removes the overlay; listeners hear of it once.
     */
    public void hide() {
        if (!this.shown) {
            return;
        }
        this.shown = false;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        for (IShowcaseListener listener : new ArrayList<>(this.listeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateHole();
        int height = bottom - top;
        int textHeight = this.titleView.getMeasuredHeight();
        int textTop = this.centerY < height / 2f
                ? (int) (this.centerY + this.radius)
                : (int) (this.centerY - this.radius) - textHeight;
        this.titleView.layout(0, textTop, right - left, textTop + textHeight);
    }

    private void updateHole() {
        if (this.target == null) {
            this.radius = 0;
            return;
        }
        int[] targetPos = new int[2];
        int[] ownPos = new int[2];
        this.target.getLocationInWindow(targetPos);
        getLocationInWindow(ownPos);
        int w = this.target.getWidth();
        int h = this.target.getHeight();
        this.centerX = targetPos[0] - ownPos[0] + w / 2f;
        this.centerY = targetPos[1] - ownPos[1] + h / 2f;
        this.radius = Math.max(w, h) / 2f + this.shapePadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(this.maskColour);
        if (this.radius > 0) {
            canvas.drawCircle(this.centerX, this.centerY, this.radius, this.clearPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * A touch inside the hole reaches the target when it is touchable; other touches stay here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.dismissOnTouch) {
            hide();
        }
        float dx = event.getX() - this.centerX;
        float dy = event.getY() - this.centerY;
        if (this.targetTouchable && dx * dx + dy * dy <= this.radius * this.radius) {
            if (this.dismissOnTargetTouch) {
                hide();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a showcase for an activity.
     */
    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            this.showcaseView.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            this.showcaseView.titleView.setText(text);
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            this.showcaseView.maskColour = maskColour;
            return this;
        }

        public Builder setShapePadding(int padding) {
            this.showcaseView.shapePadding = padding;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            this.showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            this.showcaseView.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder setTargetTouchable(boolean targetTouchable) {
            this.showcaseView.targetTouchable = targetTouchable;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            this.showcaseView.listeners.add(listener);
            return this;
        }

        public MaterialShowcaseView build() {
            return this.showcaseView;
        }
    }
}
