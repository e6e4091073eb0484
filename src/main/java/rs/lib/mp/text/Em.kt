package rs.lib.mp.text

import rs.lib.mp.locale.ErrorStrings

/** This English text localized (see [ErrorStrings.get]). */
fun String.em(): String = ErrorStrings.get(this)
