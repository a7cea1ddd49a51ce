package si.brarovel.app.core.chat

/** Začetnici imena za avatar: "Maja Horvat" → "MH", "Ana" → "A", prazno ime → "". */
fun chatInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
