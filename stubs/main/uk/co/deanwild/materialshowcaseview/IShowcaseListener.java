package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for MaterialShowcaseView's listener (the library is not served here).
 */
public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
