// Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview, not served here): the
// listener of a showcase.
package uk.co.deanwild.materialshowcaseview;

/**
 * Told when a showcase is shown and when it is dismissed.
 */
public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
