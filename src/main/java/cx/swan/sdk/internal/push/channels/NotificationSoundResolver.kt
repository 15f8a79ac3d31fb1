package cx.swan.sdk.internal.push.channels

/**
 * Maps a raw `sound` token to a [Sound] instruction and to a platform-level
 * sound resource name.
 *
 * ### Sound tokens
 * | Token value      | Behaviour                                        |
 * |------------------|--------------------------------------------------|
 * | `"default"` / `null` / empty | Platform default sound                |
 * | `"none"` / `"silent"` | Silent — no audible alert                     |
 * | any other string | Treated as a named resource under `res/raw/`     |
 */
internal object NotificationSoundResolver {

    /**
     * Resolved sound instruction for a notification channel.
     */
    sealed class Sound {
        /**
         * Play a custom raw resource from `res/raw/<name>` (any extension).
         */
        data class Custom(val name: String) : Sound() {
            override val enabled: Boolean = true
        }

        /** Play the platform default notification sound. */
        object Default : Sound() {
            override val enabled: Boolean = true

            /**
             * Plain objects would print a class name with a hash. These fixed strings keep log
             * output readable.
             */
            override fun toString(): String = "Sound.Default"
        }

        /** No audible alert (silent mode). */
        object Silent : Sound() {
            /**
             * Silent is the only variant whose enabled is false.
             */
            override val enabled: Boolean = false

            override fun toString(): String = "Sound.Silent"
        }

        /** Whether this sound instruction produces an audible alert. */
        abstract val enabled: Boolean
    }

    /**
     * Resolves [soundValue] (the raw `sound` token) into a [Sound] instruction.
     *
     * @param soundValue the raw token string; may be `null`, `"default"`,
     *                   `"none"`, `"silent"`, or a custom resource name.
     */
    internal fun resolve(soundValue: String?): Sound {
        return when {
            // Matching is case-sensitive and does not trim. "Default" or " " resolves to Custom
            // rather than Default.
            soundValue.isNullOrEmpty() || soundValue == "default" -> Sound.Default
            // Only these exact lowercase tokens mean silent. "NONE" becomes Custom("NONE").
            soundValue == "none" || soundValue == "silent" -> Sound.Silent
            else -> Sound.Custom(soundValue)
        }
    }

    /**
     * Returns the raw Android resource name string for use with
     * `resources.getIdentifier(name, "raw", packageName)`.
     *
     * Returns `null` for [Sound.Silent], `"default"` for [Sound.Default], and
     * the name without extension for [Sound.Custom].
     */
    internal fun androidSoundName(sound: Sound): String? = when (sound) {
        is Sound.Silent  -> null
        is Sound.Default -> "default"
        is Sound.Custom  -> stripExtension(sound.name)
    }

    /**
     * Resolves the raw resource ID for [soundName] using [resolver].
     *
     * @param soundName raw resource name; any extension is stripped.
     * @param resolver  function mapping resource name → resource ID (0 = not found).
     * @return the resource ID from [resolver], or 0 if the stripped name is empty.
     */
    internal fun resolveResourceId(soundName: String, resolver: (String) -> Int): Int {
        val name = stripExtension(soundName)
        // Because of the dot > 0 rule, the stripped name is empty only when soundName itself is
        // "". In that case the resolver is never called and 0 means not found.
        return if (name.isEmpty()) 0 else resolver(name)
    }

    private fun stripExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        // The cut is at the last dot and only when it is not the first character. "chime.mp3"
        // becomes "chime", "a.b.ogg" becomes "a.b", and ".wav" stays ".wav".
        return if (dot > 0) name.substring(0, dot) else name
    }
}
