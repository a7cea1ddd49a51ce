/*
 * Serializable enum of four day states, written by constant name.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class DayAvailability { PROSTO, OPCIJA, ZASEDENO, ZADRZANO }
