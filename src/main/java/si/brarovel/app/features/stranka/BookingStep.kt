/*
 * Four values held by the step state of the booking-flow actions.
 */
package si.brarovel.app.features.stranka

internal enum class BookingStep { DATUM, PONUDBE, KONTAKT, KONCANO }
