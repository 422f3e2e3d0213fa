package ru.evmebex.core.tid

/** How the web surface of the sign-in is shown. */
sealed class TidWebMode {
    /** The partner's sign-in, with no phone number filled in. */
    object Partner : TidWebMode()
}
