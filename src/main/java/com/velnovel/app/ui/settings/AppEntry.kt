package com.velnovel.app.ui.settings

import androidx.compose.ui.graphics.ImageBitmap

/** App record: package name, label, optional [ImageBitmap] icon and system flag. */
internal data class AppEntry(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?,
    /** True for system apps. */
    val system: Boolean,
)
