/*
 * Fetches transaction detail for a chart marker and writes it into state, clearing the loading
 * flag.
 */
package id.astro.trader

import id.astro.trader.data.ChartMarker
import id.astro.trader.data.MarkerDetail
import id.astro.trader.data.mapMarkerDetail

suspend fun MainViewModel.loadMarkerDetail(marker: ChartMarker) {
    // Position id takes precedence over deal id; with neither, the query string is empty.
    val q = when {
        marker.positionId != null -> "position_id=${marker.positionId}"
        marker.dealId != null -> "deal_id=${marker.dealId}"
        else -> ""
    }

    // Any exception from the fetch or from mapping yields null, so the fallback detail and its
    // retry note are stored.
    val dto = try {
        val obj = api.getObject("/api/v1/chart/marker-detail?$q")
        mapMarkerDetail(obj)
    } catch (e: Exception) {
        null
    }

    state = state.copy(
        markerDetail = dto ?: MarkerDetail(
            false,
            note = "Detail transaksi tidak dapat dimuat \u2014 periksa koneksi lalu ketuk dot lagi."
        ),
        markerDetailLoading = false,
    )
}
