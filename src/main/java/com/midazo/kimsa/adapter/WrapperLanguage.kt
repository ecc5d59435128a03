/*
 * Builds a context whose resources use the given language: it copies the current configuration, so
 * the original stays unchanged, sets the locale and wraps the derived context.
 */
package com.midazo.kimsa.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {

    fun wrap(context: Context, language: String): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return ContextWrapper(context.createConfigurationContext(config))
    }
}
