package si.brarovel.app.features.klepet

/** First name extracted from a full display name. */
internal object FirstNameFormatter : (String) -> CharSequence {
    /**
     * Delegates to ChatFormat.firstName; being an object, one instance is shared.
     */
    override fun invoke(name: String): CharSequence = ChatFormat.firstName(name)
}
