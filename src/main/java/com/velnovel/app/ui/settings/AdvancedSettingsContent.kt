package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.WarpMode
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.StepperRow
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.red
import kotlinx.coroutines.launch

// Rows of the "Advanced" settings group.
@Composable
internal fun ColumnScope.AdvancedSettingsContent(
    settings: Settings,
    platform: PlatformActions,
    app: HammerApp,
    clearExcluded: MutableState<Boolean>,
) {
          // MTU, Mux, DNS, excluded routes, WARP.
          val mtus = listOf(1280, 1400, 1500)
          // A stored MTU not in the list makes indexOf return -1, so coerceAtLeast(0) highlights
          // 1280. The value text still shows the real stored number.
          PickerRow(stringResource(R.string.settings_mtu), stringResource(R.string.desc_mtu),
              mtus.map { Option(it.toString()) },
              mtus.indexOf(settings.mtu).coerceAtLeast(0),
              Icons.Filled.Straighten, Color(0xFF30B0C7),
              value = settings.mtu.toString(),
              onChange = { settings.mtu = mtus[it] })

          RowDivider()
          ToggleRow(
              title = stringResource(R.string.settings_mux),
              desc = stringResource(R.string.desc_mux),
              checked = settings.enableMux,
              icon = Icons.AutoMirrored.Filled.CallSplit,
              iconTint = Color(0xFFAF52DE),
              onCheckedChange = { settings.enableMux = it },
          )

          // The concurrency, XUDP and QUIC rows show only while Mux is on. Their stored values are
          // left as they are when it is switched off.
          if (settings.enableMux) {
              RowDivider()
              // Raising max to the current value keeps a stored concurrency above 16 in range
              // instead of clamping it. Otherwise the range is 1 to 16.
              StepperRow(
                  title = stringResource(R.string.settings_mux_concurrency),
                  desc = stringResource(R.string.desc_mux_concurrency),
                  value = settings.muxConcurrency,
                  min = 1, max = maxOf(16, settings.muxConcurrency),
                  onChange = { settings.muxConcurrency = it },
              )
              RowDivider()
              StepperRow(
                  title = stringResource(R.string.set_mux_xudp),
                  desc = stringResource(R.string.desc_mux_xudp),
                  value = settings.muxXudpConcurrency,
                  min = 1, max = maxOf(16, settings.muxXudpConcurrency),
                  onChange = { settings.muxXudpConcurrency = it },
              )
              RowDivider()
              // These strings are the stored values of muxXudpProxyUDP443. An unknown stored value
              // shows as "allow" (index 0).
              val quic = listOf("allow", "skip", "reject")
              // The option labels must stay in the same order as the quic keys, because the picked
              // index maps straight back to quic[it].
              PickerRow(stringResource(R.string.set_mux_quic), stringResource(R.string.desc_mux_quic),
                  listOf(R.string.mux_quic_allow, R.string.mux_quic_skip, R.string.mux_quic_reject)
                      .map { Option(stringResource(it)) },
                  quic.indexOf(settings.muxXudpProxyUDP443).coerceAtLeast(0),
                  Icons.AutoMirrored.Filled.CallSplit, Color(0xFFAF52DE),
                  onChange = { settings.muxXudpProxyUDP443 = quic[it] })
          }

          RowDivider()
          ToggleRow(
              title = stringResource(R.string.set_dns_from_json),
              desc = stringResource(R.string.desc_dns_from_json),
              checked = settings.dnsFromJson,
              icon = Icons.Filled.Dns,
              iconTint = Color(0xFF30B0C7),
              onCheckedChange = { settings.dnsFromJson = it },
          )

          val excludedCount = settings.providerExcludedRoutes.size
          // The row is hidden when there are no excluded routes. Tapping it only sets
          // clearExcluded, so the clearing happens wherever that flag is observed.
          if (excludedCount > 0) {
              RowDivider()
              NavRow(
                  title = stringResource(R.string.set_excluded_routes),
                  desc = stringResource(R.string.desc_excluded_routes),
                  value = excludedCount.toString(),
                  icon = Icons.Filled.DoNotDisturbOn,
                  iconTint = red,
                  onClick = { clearExcluded.value = true },
              )
          }

          RowDivider()
          val warpModes = WarpMode.entries
          // The four options are matched to WarpMode.entries by position. Adding or reordering
          // enum entries shifts which mode each label picks.
          PickerRow(stringResource(R.string.settings_warp), stringResource(R.string.desc_warp),
              listOf(
                  Option(stringResource(R.string.warp_off)),
                  Option(stringResource(R.string.warp_over_proxy), stringResource(R.string.warp_needs_xray)),
                  Option(stringResource(R.string.warp_via_proxy), stringResource(R.string.warp_needs_xray)),
                  Option(stringResource(R.string.warp_only), stringResource(R.string.warp_any_server)),
              ),
              warpModes.indexOf(settings.warpMode),
              Icons.Filled.Cloud, brand,
              onChange = { idx ->
                  val m = warpModes[idx]
                  if (m == WarpMode.OFF) settings.warpMode = m
                  else {
                      // Any mode other than OFF first needs WARP credentials generated in the background.
                      platform.toast(app.getString(R.string.warp_generating))
                      // Only non-OFF modes go through generateWarp. This handler never assigns
                      // settings.warpMode for them, so the selection depends on that background
                      // call.
                      app.appScope.launch { generateWarp(app, settings, m, platform) }
                  }
              })

}
