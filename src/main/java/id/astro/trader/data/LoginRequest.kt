/*
 * Carries one email and password pair as a single login payload.
 */
package id.astro.trader.data

data class LoginRequest(val email: String, val password: String)
