/*
 * Wraps the Material 3 dropdown menu item in a private composable, so that menu entries in this
 * package get the theme's colors unless a caller passes its own tint.
 */
package com.velnovel.app.ui.connect

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer

// Dropdown entry with a label, an icon and an optional tint; an unspecified tint
// falls back to the theme's text colors.
@Composable
private fun MenuItem(
    label: Int,
    icon: ImageVector,
    tint: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // An explicit tint colors the label and the icon alike, while the default gives them different
    // theme colors (primary and secondary text). The icon's null content description leaves it out
    // of accessibility services, so the resolved label alone names the entry.
    DropdownMenuItem(
        text = { Text(stringResource(label), color = if (tint == Color.Unspecified) Hammer.colors.primaryText else tint) },
        onClick = onClick,
        leadingIcon = {
            Icon(icon, null, tint = if (tint == Color.Unspecified) Hammer.colors.secondaryText else tint)
        },
    )
}
