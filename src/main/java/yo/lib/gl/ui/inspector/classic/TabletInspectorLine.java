package yo.lib.gl.ui.inspector.classic;

import app.weather.entity.DataEntity;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.weather.WeatherUi;

/**
 * Base class for one line of the classic inspector; myHost is non-null exactly while attached.
 */
public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;

    /**
     * Attaches content to group passed
     *
     * @param host
     * 		inspector
     * @param parent
     * 		container for inspector lines
     */
	public void attach(ClassicInspector host, DisplayObjectContainer parent) {
		// Host must be set before doAttach, since subclasses read fonts and colours from it.
		this.myHost = host;
		this.doAttach();
        parent.addChild(this.getView());
		// Update runs after the view is added so the first frame shows current data.
		this.update();
	}

	public abstract void doAttach();

	/**
	 * Detaches Inspector lines and removes it from its parent
	 */
	public void detach() {
		this.doDetach();
		DisplayObject view = this.getView();
		// Assumes the view is still in a parent; detaching twice would fail here.
		view.parent.removeChild(view);
		this.myHost = null;
	}

    /**
     * Subclass cleanup performed when the line is detached
     */
	public abstract void doDetach();

	public abstract DisplayObject getView();

    /**
     * Updates Inspector lines
     */
    public abstract void update();

    /**
     * Changes color of Inspector lines
     */
    public void onSchemeChange() {
    }

	protected int getParamColor(DataEntity param) {
		return this.getParamColor(param, -1);
	}

	/**
	 * Returns the thunderstorm colour first, then the PWS colour, else NaN meaning no highlight.
	 */
	protected float getParamHighlightColor(DataEntity param) {
        if (this.myHost.getMomentModel().weather.isThunderstorm()) {
            return 0x813d01;
        }

        // Source is compared by value, so any "pws" string matches.
        if ("pws".equals(param.source)) {
            return 0x2643;
        }

        return Float.NaN;
	}


    /**
     *  Verifies that Inspector view is attached to GL tree
     * @return true if the view is attached
     */
	public boolean isAttached() {
		return this.myHost != null;
	}

	protected int getParamColor(DataEntity param, int color) {
        // -1 stands for the default white.
        if (color == -1) color = 0xffffff;

        if (param.error != null) {
            // A "notProvided" error keeps the normal colour; any other error turns it red.
            if ("notProvided".equals(param.error)) return color;
            color = 0xe21d1d;
            return color;
        }

        this.myHost.getMomentModel().weather.isThunderstorm();

        WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();
        if ("pws".equals(param.source) && weatherUi.highlightPwsParams) {
            return 0x2643;
        }

		return color;
	}
}
