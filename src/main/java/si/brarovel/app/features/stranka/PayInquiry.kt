/*
 * Starts a deposit payment for an inquiry: it posts the inquiry id to the deposit endpoint,
 * decodes the checkout reply and opens its url in the app. payInquiry only reorders its arguments
 * for ordersListPay. While the call runs, paying holds the inquiry id. Afterwards, error holds
 * either null or the exception's user message.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.DepositCheckout
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.openInApp

internal suspend fun payInquiry(
    inq: MyInquiry,
    ctx: Context,
    paying: MutableState<String?>,
    checkoutOpen: MutableState<Boolean>,
    error: MutableState<String?>,
) = ordersListPay(ctx, paying, checkoutOpen, error, inq)

/** Opens the deposit checkout of [inquiry]; [checkoutOpen] makes the list reload on return. */
internal suspend fun ordersListPay(
    ctx: Context,
    paying: MutableState<String?>,
    checkoutOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    inquiry: MyInquiry,
) {
    paying.value = inquiry.id
    try {
        val response = Api.request("/payments/deposit", "POST", body("inquiryId" to inquiry.id) ?: JsonObject(emptyMap()))
        val text = response.decodeToString()
        // A blank reply is decoded as the text "{}" rather than as empty text.
        val checkout = if (text.isBlank()) Api.json.decodeFromString(DepositCheckout.serializer(), "{}") else Api.json.decodeFromString(DepositCheckout.serializer(), text)
        // The user pays outside the app; reload when they come back.
        checkoutOpen.value = true
        openInApp(ctx, checkout.url)
        error.value = null
    } catch (e: Exception) {
        error.value = e.userMessage
    } finally {
        // Runs in finally, so the paying marker is cleared on both success and failure.
        paying.value = null
    }
}
