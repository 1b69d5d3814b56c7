/*
 * Four verdict values; TsVerdictRow keeps its verdict as a plain String instead.
 */
package id.astro.trader.data

enum class TsVerdict { TEPAT, MERUGIKAN, TIDAK_CUKUP, UNKNOWN }
