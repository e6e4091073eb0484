/*
 * When invoked, cancels the pending sign-in on the fragment's comments view model.
 */
package yo.host.ui.landscape.card

class CommentsRefreshAction(private val fragment: LandscapeCardFragment) : () -> Unit {

    override fun invoke() {
        fragment.commentsViewModel.onCancelSignIn()
    }

}
