package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.MyInquiry

/**
 * Here paying and error are nullable, unlike the String error state used when loading.
 */
private suspend fun payInquiry(
    inq: MyInquiry,
    ctx: Context,
    paying: MutableState<String?>,
    checkoutOpen: MutableState<Boolean>,
    error: MutableState<String?>,
) = ordersListPay(ctx, paying, checkoutOpen, error, inq)
