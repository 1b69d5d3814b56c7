package id.astro.trader.data

// Marker posisi di panel chart: arah (side), harga entry, dan id posisi + deal.
data class ChartMarker(
    val time: Long, val side: String, val entry: Double,
    val positionId: Long? = null, val dealId: Long? = null
)
