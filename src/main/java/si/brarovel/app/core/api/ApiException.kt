package si.brarovel.app.core.api

/** Napake klicev na strežnik. */
sealed class ApiException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** Klic ni prišel do strežnika (ni povezave, časovna omejitev …). */
    class Transport(cause: Throwable) : ApiException(cause.message, cause)

    /** Strežnik je vrnil napako; [message] je besedilo za uporabnika. */
    class Server(message: String) : ApiException(message)

    /** 401: žeton ni veljaven ali prijava ni uspela. */
    class Unauthorized(val serverMessage: String?) : ApiException(serverMessage)

    /** 409: zapis je medtem spremenil nekdo drug. */
    class Conflict(message: String) : ApiException(message)
}

/** Besedilo napake za uporabnika, v slovenščini. */
val Throwable.userMessage: String
    get() = when (this) {
        is ApiException.Transport -> "Ni povezave s strežnikom. Preverite internet in poskusite znova."
        is ApiException.Unauthorized -> serverMessage?.takeIf { it.isNotBlank() } ?: "Seja je potekla. Prijavite se znova."
        is ApiException -> message?.takeIf { it.isNotBlank() } ?: "Prišlo je do napake. Poskusite znova."
        else -> "Prišlo je do napake. Poskusite znova."
    }
