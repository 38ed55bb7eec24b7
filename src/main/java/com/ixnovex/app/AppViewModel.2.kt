package com.ixnovex.app

import com.ixnovex.app.data.EventItem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Uses the device's current time zone, so an event's date can shift if the zone changes.
 */
fun EventItem.toLocalDate(): LocalDate =
    Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDate()
