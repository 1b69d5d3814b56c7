/*
 * Lists five proposal states, with UNKNOWN alongside pending, applied, rejected and reverted.
 */
package id.astro.trader.data

enum class ProposalStatus { PENDING, APPLIED, REJECTED, REVERTED, UNKNOWN }
