package yo.activity.guide;

/**
 * A guide that is a single dialog: launching it shows the dialog, and the dialog's buttons finish
 * it.
 */
public abstract class GuideItem extends Guide {
    public GuideItem(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
        showDialog();
    }

    protected abstract void showDialog();
}
