/*
 * Declares four fixed connection states with no attached data or behaviour.
 */
package dev.quabebex.housewarming.data

enum class Connection {
    CONNECTING,
    LIVE,
    POLLING,
    OFFLINE,
}
