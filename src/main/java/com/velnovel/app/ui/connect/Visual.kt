package com.velnovel.app.ui.connect

/** Connection state as shown in the UI. */
enum class Visual { OFF, CONNECTING, ON, ERROR }
