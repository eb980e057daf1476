package com.bralevio.rc.games.extension

import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.SollavoApplication

/**
 * Localised text for [key]. A key of the form "::name" names a string resource, which is looked up by
 * name; any other key is taken as the default text itself.
 */
fun localise(key: String, localeUtils: LocaleUtils): String {
    if (!key.startsWith("::")) return localeUtils.getString(key)
    val context = SollavoApplication.getAppContext()
    val name = key.substring(2)
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    return if (id == 0) name else localeUtils.getString(id)
}
