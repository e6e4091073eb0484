package yo.widget;

/**
 * Finishes a widget's delayed weather load once the refresh animation cycle has ended.
 */
final class LoadFinishRunnable implements Runnable {
    private final WidgetController controller;

    LoadFinishRunnable(WidgetController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // A widget disposed meanwhile has nothing left to update.
        if (controller.isDisposedModel()) {
            return;
        }
        controller.onDelayedLoadFinish();
    }
}
