/*
 * Tests for the HUD controls on a Stage rebuilt for each test, whose UI manager is a
 * ControlInvalidator and whose theme is a ControlTheme. Each test builds widgets, adds them to the
 * stage, calls validate() to run layout, and only then reads sizes and positions or sends touches.
 * Touch events go through stage.handleTouchEvent in stage coordinates, so a widget's own position
 * on the stage decides which touches land on it.
 */
package app.ui.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.render.text.TextLabel;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;
import rs.lib.gl.ui.layout.VerticalLayout;
import rs.lib.mp.AppContext;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.gl.ui.UiManager;

/**
 * The GL HUD's controls: a button clicks on a tap and not when the finger leaves it; containers lay
 * their children out in rows with spacing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonWidgetTest {
    /**
     * One font spec shared by every button and label, set before validation so that text can be
     * measured.
     */
    private final FontSpec font = new FontSpec("sans-serif", 20);
    private Stage stage;

    /** A one-finger touch at stage coordinates; type 0 is down, 1 is up. */
    static class Touch extends AbstractEvent {
        Touch(int type, float x, float y) {
            super(type, x, y, 0);
        }

        /**
         * Reports a single pointer at index 0 whose position is the event's global position, so
         * every Touch reads as a one-finger gesture with pointer id 1.
         */
        public int getActionIndex() { return 0; }
        public int getPointerCount() { return 1; }
        public float getPointerX(int i) { return getGlobalX(); }
        public float getPointerY(int i) { return getGlobalY(); }
        public int getPointerTypeAt(int i) { return 0; }
        public int getPointerIdAt(int i) { return 1; }
    }

    @Before
    public void setUp() {
        // Set before the stage is built, so that anything created afterwards that reads the
        // application context finds it.
        AppContext.context = RuntimeEnvironment.getApplication();
        // The override makes getUiManager return a ControlInvalidator, and validate() depends on
        // that when it casts.
        stage = new Stage(null) {
            @Override
            public UiManager doCreateUiManager() {
                return new ControlInvalidator(this);
            }
        };
        // The anonymous subclass only gives doDispose an empty body.
        stage.getUiManager().setTheme(new ControlTheme() {
            @Override
            protected void doDispose() {
            }
        });
    }

    /**
     * Tests call this after adding every widget and before reading any size or position.
     */
    private void validate() {
        ((ControlInvalidator) stage.getUiManager()).validateAll();
    }

    @Test
    public void tapClicksOnceAndDraggingOffCancels() {
        ButtonWidget button = new ButtonWidget();
        button.fontStyle = font;
        button.setText("OK");
        int[] clicks = {0};
        button.clickSignal.add(e -> {
            clicks[0]++;
            return kotlin.Unit.INSTANCE;
        });
        // The column sits at (100, 200), so the button's top-left corner is at stage point (100,
        // 200) and the touches below are offset from there.
        UiContainer column = new UiContainer(new VerticalLayout());
        column.addChild(button);
        stage.addChild(column);
        column.setX(100);
        column.setY(200);
        validate();
        assertTrue(button.getWidth() > 0);

        // A press at (105, 205) and a release at (106, 206) are both 5 to 6 px inside the button's
        // corner, so this counts as one tap. The second argument is the event time, which keeps
        // increasing across the sequence.
        stage.handleTouchEvent(new Touch(0, 105, 205), 0);
        stage.handleTouchEvent(new Touch(1, 106, 206), 10);
        assertEquals(1, clicks[0]);

        // This press lands on the button, but the release at (900, 900) is far outside it, so the
        // click count must stay at 1.
        stage.handleTouchEvent(new Touch(0, 105, 205), 20);
        stage.handleTouchEvent(new Touch(1, 900, 900), 30);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void containerLaysOutRowsWithSpacing() {
        // With two columns and a spacing of 4, labels 0 and 1 share the first row and label 2
        // wraps to x 0 on the next row. For example, if label 0 is 50 wide, label 1 starts at x
        // 54.
        ContainerLayout grid = new ContainerLayout();
        grid.setColumns(2);
        grid.setSpacing(4);
        UiContainer container = new UiContainer(grid);
        TextLabel[] labels = new TextLabel[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = new TextLabel(font);
            labels[i].setText("item" + i);
            container.addChild(labels[i]);
        }
        stage.addChild(container);
        validate();

        assertEquals(0f, labels[0].getX(), 0.01f);
        assertEquals(labels[0].getX() + labels[0].getWidth() + 4, labels[1].getX(), 0.01f);
        assertEquals(labels[0].getY(), labels[1].getY(), 0.01f);
        assertEquals(0f, labels[2].getX(), 0.01f);
        assertTrue(labels[2].getY() >= labels[0].getY() + labels[0].getHeight() + 4 - 0.01f);
    }

    @Test
    public void childMovesToTheEndOfItsOwnContainer() {
        DisplayObjectContainer container = new DisplayObjectContainer();
        DisplayObjectContainer a = new DisplayObjectContainer();
        DisplayObjectContainer b = new DisplayObjectContainer();
        container.addChild(a);
        container.addChild(b);
        stage.addChild(container);

        // Index 2 equals the child count, and a is already a child. The test expects a to end up
        // last, at index 1 after b.
        container.addChildAt(a, container.getChildren().size());
        assertSame(a, container.getChildAt(1));
    }

    @Test
    public void paddingStartIsTheLeftAndEndTheRightInLeftToRight() {
        ButtonWidget start = new ButtonWidget();
        start.fontStyle = font;
        start.setText("OK");
        // Both buttons are left-aligned. A start padding of 10 moves the label to x 10, while an
        // end padding leaves it at x 0 under left-to-right layout.
        start.setAlignment(ButtonWidget.ALIGN_LEFT);
        start.setPaddingStart(10);
        ButtonWidget end = new ButtonWidget();
        end.fontStyle = font;
        end.setText("OK");
        end.setAlignment(ButtonWidget.ALIGN_LEFT);
        end.setPaddingEnd(10);
        stage.addChild(start);
        stage.addChild(end);
        validate();

        assertEquals(10f, start.getLabel().getX(), 0.01f);
        assertEquals(0f, end.getLabel().getX(), 0.01f);
    }

    @Test
    public void iconTallerThanTheLabelSetsTheHeightUnderAnExplicitWidth() {
        ButtonWidget button = new ButtonWidget();
        button.fontStyle = font;
        button.setText("OK");
        // A 24x60 icon, as an atlas region of that size gives.
        button.setContent(new TextureSprite(null) {
            @Override
            public float getWidth() { return 24; }

            @Override
            public float getHeight() { return 60; }
        });
        // With the width fixed at 200, the height still has to grow to the 60 px icon, even though
        // the label is shorter than that.
        button.setWidth(200);
        stage.addChild(button);
        validate();

        assertTrue(button.getLabel().getHeight() < 60);
        assertTrue(button.getHeight() >= 60);
    }
}
