/*
 * The one Json the core decodes the host's answers with. The host may add keys and leave out
 * fields that have defaults, so unknown keys are skipped and unusable values fall back to defaults.
 */
package dev.renbeza.core

import kotlinx.serialization.json.Json

val renbezaJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}
