/*
 * Passes the given string to the comments view model, which updates the name and finishes sign-in.
 */
package yo.host.ui.landscape.card

class CommentSubmitCallback(private val fragment: LandscapeCardFragment) : (String) -> Unit {

    override fun invoke(it: String) {
        fragment.commentsViewModel.updateNameAndFinishSignIn(it)
    }

}
