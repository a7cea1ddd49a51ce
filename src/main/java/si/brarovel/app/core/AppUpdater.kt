package si.brarovel.app.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import si.brarovel.app.core.api.Api

/**
 * Posodabljanje aplikacije: APK se prenese s strežnika v predpomnilnik in nato preda
 * sistemskemu namestilniku.
 */
object AppUpdater {

    /** Stanje posodobitve. */
    sealed interface State {
        data object Idle                     : State
        data class Downloading(val percent: Int) : State
        data object Ready                    : State
        data class Failed(val message: String)       : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

internal val apkUrl: String get() = Api.webUrl + "/android/brarovel.apk"

    /** Dokler traja prenos, ne začnemo novega. */
    fun start(context: Context) {
        val applicationContext = context.applicationContext
        if (state is State.Downloading) return
        // Že prenesena posodobitev se ne prenese še enkrat — samo znova namesti.
        if (state == State.Ready && file(applicationContext).exists()) {
            install(context)
            return
        }
        // Set before the launch, so a second tap before the coroutine runs finds the download going.
        state = State.Downloading(0)
        scope.launch {
            try {
                download(applicationContext)
                state = State.Ready
            } catch (e: Exception) {
                state = State.Failed("Prenos ni uspel: ${e.localizedMessage ?: "ni povezave"}")
            }
            if (state == State.Ready) install(context)
        }
    }

    private fun file(context: Context): File {
        val mapa = File(context.cacheDir, "posodobitev").apply { mkdirs() }
        return File(mapa, "brarovel.apk")
    }

    /**
     * Prenese APK s strežnika in med prenosom sporoča odstotke prenosa.
     */
    private suspend fun download(context: Context) = withContext(Dispatchers.IO) {
        val ciljna = file(context)
        // Prenos gre najprej v začasno datoteko, ki se na koncu preimenuje v končno.
        val začasna = File(ciljna.parentFile, "${ciljna.name}.part")

        val zahteva = Request.Builder().url(apkUrl).build()
        Api.http.newCall(zahteva).execute().use { odgovor ->
            if (!odgovor.isSuccessful) error("napaka ${odgovor.code}")
            val telo = odgovor.body ?: error("prazen odgovor")
            val dolžina = telo.contentLength().takeIf { it > 0 }   // -1, če se ne ve

            telo.byteStream().use { vhod ->
                začasna.outputStream().use { shramba ->
                    val medpomnilnik = ByteArray(64 * 1024)
                    var prebrani = 0L
                    var zadnji = -1
                    while (true) {
                        val n = vhod.read(medpomnilnik)
                        if (n < 0) break
                        shramba.write(medpomnilnik, 0, n)
                        prebrani += n
                        val odstotek = if (dolžina != null) (prebrani * 100 / dolžina).toInt() else 0
                        // Stanje posodabljamo le ob novih odstotkih.
                        if (odstotek != zadnji) {
                            withContext(Dispatchers.Main) { state = State.Downloading(odstotek) }
                            zadnji = odstotek
                        }
                    }
                }
            }
        }
        ciljna.delete()   // stare posodobitve se ne hranijo
        if (!začasna.renameTo(ciljna)) error("datoteke ni mogoče shraniti")
    }

    /**
     * Odpre sistemski namestilnik. Če aplikacija nima dovoljenja za nameščanje paketov,
     * odpre nastavitve, kjer ga uporabnik lahko podeli.
     */
    private fun install(context: Context) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            val nastavitve = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                       Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(nastavitve)
            } catch (e: ActivityNotFoundException) {
                // Brez zaslona z nastavitvami se tiho vrnemo.
            }
            return
        }

        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.files", file(context)
        )
        val namestitev = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(namestitev)
        } catch (e: ActivityNotFoundException) {
            // Na napravi ni aktivnosti, ki bi odprla APK.
            state = State.Failed("Namestitve ni mogoče odpreti.")
        }
    }
}
