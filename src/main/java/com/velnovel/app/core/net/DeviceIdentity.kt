package com.velnovel.app.core.net

/**
 * This device's identity: hardware id, OS name, OS version and model.
 */
data class DeviceIdentity(
    val hwid: String,
    val os: String,
    val osVersion: String,
    val model: String,
)
