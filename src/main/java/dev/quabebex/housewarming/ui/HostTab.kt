/*
 * Defines four host tabs, each carrying a fixed label string.
 */
package dev.quabebex.housewarming.ui

enum class HostTab(val label: String) {
    PLAYING("Playing"),
    GUESTS("Guests"),
    ACTIVITY("Activity"),
    SETTINGS("Settings"),
}
