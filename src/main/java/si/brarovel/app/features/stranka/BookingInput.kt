/*
 * Three kinds of booking form input: plain text, email and phone.
 */
package si.brarovel.app.features.stranka

internal enum class BookingInput { TEXT, EMAIL, PHONE }
