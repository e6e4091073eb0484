package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.landscape.LandscapeShowcaseRepository

/**
 * Process-wide repositories of the landscape showcase and of cached appdata files.
 */
object YoRepository {
    val showcaseRepository = LandscapeShowcaseRepository()

    val appDataRepository = AppdataRepository()
}
