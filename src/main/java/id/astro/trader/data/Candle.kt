package id.astro.trader.data

// ── Model data ──────────────────────────────────────────────────────────────

data class Candle(val time: Long, val open: Double, val high: Double, val low: Double, val close: Double)
