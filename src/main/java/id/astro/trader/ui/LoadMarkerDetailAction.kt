/*
 * Returns a callback that forwards each ChartMarker it receives to loadMarkerDetail.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.ChartMarker

fun loadMarkerDetailAction(vm: MainViewModel): (ChartMarker) -> Unit =
    vm::loadMarkerDetail
