package id.astro.trader.data

// Titik skalar {time, value} untuk chart.
data class ChartPoint(val time: Long, val value: Double)
