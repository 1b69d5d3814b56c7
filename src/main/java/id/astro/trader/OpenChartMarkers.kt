/*
 * A chart-opening step that hands straight off to loadChartMarkers on the view model.
 */
package id.astro.trader

suspend fun MainViewModel.openChartMarkers() = loadChartMarkers()
