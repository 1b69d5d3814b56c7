/*
 * Holds credential-screen state as one immutable value: load and save flags, the active mode
 * (default "demo"), separate demo and live blocks, and an optional status message.
 */
package id.astro.trader.data

data class CredentialsState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val activeMode: String = "demo",
    val demo: CredBlock = CredBlock(),
    val live: CredBlock = CredBlock(),
    val saving: Boolean = false,
    val statusMessage: String? = null,
    val statusOk: Boolean = true,
)
