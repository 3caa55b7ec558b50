/*
 * Audio gain presets whose next() cycles BOOST, MAX, OFF, then back.
 */
package com.example.tv.ui

enum class TvAudioBoostMode(val gainMb: Int, val label: String) {
    /**
     * Gain is in millibels: 1200 is 12 dB.
     */
    BOOST(gainMb = 1200, label = "Audio +12dB"),
    MAX(gainMb = 2000, label = "Audio +20dB"),
    OFF(gainMb = 0, label = "Audio Normal");

    fun next(): TvAudioBoostMode = when (this) {
        BOOST -> MAX
        MAX -> OFF
        OFF -> BOOST
    }
}
