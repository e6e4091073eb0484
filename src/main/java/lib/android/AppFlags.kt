package lib.android

/**
 * Build-time switches of the app (debug aids, store, storage) and the phone flag from [Platform].
 */
object AppFlags {
    /** Debug aids (e.g. the LIVE button always shown); off in release builds. */
    @JvmField
    var debug = false

    /** Scoped storage: saving needs the user's storage folder grant first. */
    @JvmField
    val isStorageCheckRequired = Platform.scopedStorage

    @JvmField
    val isPhone = Platform.isPhone

    /** Smaller spacing in the HUD widgets. */
    @JvmField
    var compact = false

    /** Installed from a store other than Google Play. */
    @JvmField
    var isAlternativeStore = false

    /** Expired trial landscapes keep their titles. */
    @JvmField
    var allowTrialTitles = false

    @JvmField
    var disableAds = false

    /** Background work restricted for this install. */
    @JvmField
    var restricted = false
}
