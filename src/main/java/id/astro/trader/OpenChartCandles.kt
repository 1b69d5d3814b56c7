/*
 * A chart-opening step that hands straight off to loadCandles on the view model.
 */
package id.astro.trader

suspend fun MainViewModel.openChartCandles() = loadCandles()
