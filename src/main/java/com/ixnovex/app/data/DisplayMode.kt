/*
 * Lists the two display modes, APP and SYSTEM, as plain enum constants.
 */
package com.ixnovex.app.data

enum class DisplayMode {
    APP,
    SYSTEM
}
