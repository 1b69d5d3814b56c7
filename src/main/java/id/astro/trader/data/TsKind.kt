/*
 * Lists the three kinds a TsAuditRow can carry; SL is its default.
 */
package id.astro.trader.data

enum class TsKind { TP, SL, WATCHING }
