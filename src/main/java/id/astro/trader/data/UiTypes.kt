/*
 * Lists the period choices, pairing each key with an Indonesian label, ordered from today outward
 * to the whole history under "all".
 */
package id.astro.trader.data

val DefaultPeriods = listOf(
    PeriodOption("today", "Hari Ini"),
    PeriodOption("yesterday", "Kemarin"),
    PeriodOption("week", "Minggu Ini"),
    PeriodOption("month", "Bulan Ini"),
    PeriodOption("previous_month", "Bulan Lalu"),
    PeriodOption("last_3_months", "3 Bulan Terakhir"),
    PeriodOption("last_6_months", "6 Bulan Terakhir"),
    PeriodOption("last_12_months", "12 Bulan Terakhir"),
    PeriodOption("all", "Semua Riwayat")
)
