/*
 * Three severity levels; declaration order gives TINGGI ordinal 0 and RENDAH ordinal 2.
 */
package id.astro.trader.data

enum class SeverityLevel { TINGGI, SEDANG, RENDAH }
