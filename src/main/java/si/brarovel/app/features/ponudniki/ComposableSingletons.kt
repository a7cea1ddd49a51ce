package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import si.brarovel.app.core.models.Vendor

object ComposableSingletons {
  /**
   * One shared instance, so every caller reuses the same lambda.
   */
  internal val lambda_1: @Composable (Vendor) -> Unit = @Composable { vendor ->
    VendorRow(vendor)
  }
}
