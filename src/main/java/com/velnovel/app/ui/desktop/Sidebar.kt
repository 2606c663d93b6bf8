/*
 * Draws a 240 dp navigation column for wide windows: a header row with the app name and a hide
 * button, then one entry each for the connect, smart ping and settings tabs. Each entry reads the
 * current tab from LocalNav to decide whether it is highlighted, and a tap resets navigation to
 * its tab. Icons are passed as lambdas that take a tint, so the entry picks the colour and the
 * icon and label always match. LocalSidebarVisible is false unless a provider sets it.
 */
package com.velnovel.app.ui.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

/** True while the desktop sidebar is on screen (it then stands in for the floating tab bar). */
val LocalSidebarVisible = staticCompositionLocalOf { false }

/**
 * The wide window's side navigation: the app name with a button that hides the bar, then the
 * three tabs. Choosing a tab drops any pushed screens.
 */
@Composable
fun Sidebar(onHide: () -> Unit) {
    val c = Hammer.colors
    Column(Modifier.width(240.dp).fillMaxHeight().background(c.surfaceSecondary).padding(10.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Hammer Proxy", color = c.primaryText, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                modifier = Modifier.weight(1f))
            // The sidebar does not hide itself; it only calls onHide, and the caller decides what
            // happens next.
            IconButton(onHide) { Icon(Icons.Filled.ChevronLeft, null, tint = c.secondaryText) }
        }
        // The connect icon is a shield with a small bolt on top. The bolt is always tinted with
        // the column's own background colour, not with the tint, so it looks cut out of the shield
        // whether the entry is selected or not.
        SidebarItem(Tab.CONNECT, R.string.tab_connect) { tint ->
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Shield, null, Modifier.size(20.dp), tint = tint)
                Icon(Icons.Filled.Bolt, null, Modifier.size(12.dp), tint = c.surfaceSecondary)
            }
        }
        // These icon lambdas take the same Color parameter as the inline connect icon, so all
        // three entries are tinted the same way.
        SidebarItem(Tab.SMART_PING, R.string.smartping_title, SmartPingSidebarIcon)
        SidebarItem(Tab.SETTINGS, R.string.tab_settings, SettingsSidebarIcon)
    }
}

/**
 * An entry is selected when nav.tab equals its tab. It is then drawn in brand colour on a brand
 * tint at 12% alpha, with a semibold label. The clip comes before the background and the
 * clickable, so both the highlight and the ripple follow the rounded corners. A tap calls
 * nav.reset, even on the tab that is already selected. Role.Tab marks the entry as a tab for
 * accessibility services.
 */
@Composable
private fun SidebarItem(tab: Tab, labelRes: Int, icon: @Composable (Color) -> Unit) {
    val nav = LocalNav.current
    val selected = nav.tab == tab
    val fg = if (selected) brand else Hammer.colors.primaryText
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusSmall))
            .background(if (selected) brand.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Tab) { nav.reset(tab) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets the same fg as the label, so the two change colour together.
        icon(fg)
        Text(stringResource(labelRes), color = fg, fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(start = 12.dp))
    }
}
