package si.brarovel.app.core.push

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * Enkrat na uporabnika (na API 33+) vpraša za dovoljenje za obvestila, nato prijavi napravo
 * za potisna obvestila.
 */
@Composable
fun RequestPushPermission(userId: String?) {
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { PushManager.registerIfAuthorized() }
    }
    LaunchedEffect(userId) {
        if (userId == null) return@LaunchedEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PushManager.hasPermission()) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            PushManager.registerIfAuthorized()
        }
    }
}
