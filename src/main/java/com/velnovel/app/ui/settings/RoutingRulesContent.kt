/*
 * Lists the four custom rule sets as navigation rows, each showing the set's current size,
 * followed by a row for CDN presets. Rule rows push a RuleEditor route keyed by the set's type
 * string through the Navigator. The CDN row only raises the cdn flag that the caller owns.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Route
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.velnovel.app.R
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

/** Routing section body: custom domain/IP rule editors and CDN presets */
internal class RoutingRulesContent(
    private val settings: Settings,
    private val nav: Navigator,
    private val cdn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
      // Each triple holds the type key passed to Route.RuleEditor, the label resource, and the
      // set's size as read at composition, which fills the count text.
      val ruleTypes = listOf(
          Triple("directDomains", R.string.routing_direct_domains, settings.customDirectDomains.size),
          Triple("blockDomains", R.string.routing_block_domains, settings.customBlockDomains.size),
          Triple("directIPs", R.string.routing_direct_ips, settings.customDirectIPs.size),
          Triple("blockIPs", R.string.routing_block_ips, settings.customBlockIPs.size),
      )
      ruleTypes.forEachIndexed { index, (type, labelRes, count) ->
          if (index > 0) RowDivider()
          // Block or direct styling comes from the key prefix alone. "blockIPs" gets the red Block
          // icon and "directIPs" the green Route icon, so any new key must follow this prefix
          // scheme.
          val isBlock = type.startsWith("block")
          NavRow(
              stringResource(labelRes),
              null,
              value = stringResource(R.string.routing_rules_count__d, count),
              icon = if (isBlock) Icons.Filled.Block else Icons.Filled.Route,
              iconTint = if (isBlock) red else green,
              onClick = { nav.push(Route.RuleEditor(type)) },
          )
      }
      RowDivider()
      // This row only sets the shared flag to true. Nothing in this class resets it, so clearing
      // it is up to whoever holds that state.
      NavRow(
          stringResource(R.string.routing_cdn_presets),
          null,
          icon = Icons.Filled.Cloud,
          iconTint = Color(0xFF30B0C7),
          onClick = { cdn.value = true },
      )
    }
}
