package ru.evmebex.core.tid

/** Outcome of a T-ID sign-in, as its callback URI carries it. */
enum class TidStatusCode {
    SUCCESS,
    CANCELLED_BY_USER,
    FAILED,
}
