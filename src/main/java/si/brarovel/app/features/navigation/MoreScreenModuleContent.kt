/*
 * Renders a module's view with a no-op click handler, so its clicks navigate nowhere.
 */
package si.brarovel.app.features.navigation

import androidx.compose.runtime.Composable
import si.brarovel.app.core.models.SessionUser

@Composable
internal fun MoreScreenModuleContent(
    module: AppModule,
    user: SessionUser
) {
    ModuleView(module, user, {})
}
