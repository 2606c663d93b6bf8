/*
 * Renders the app lock settings page, whose contents switch on whether app.lock is enabled: a
 * set-PIN row while it is off, and hold-duration chips plus a change-PIN row while it is on. Both
 * PIN rows only raise local flags, and one shared PinDialog at the end of the composable handles
 * either flag. Confirming that dialog stores the code through app.lock, makes sure the
 * appLockDirect setting is on and shows a toast. A biometric row, shown only when Biometrics
 * reports availability, turns the lock off from its prompt callback.
 */
package com.velnovel.app.ui.settings

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.lock.Biometrics
import com.velnovel.app.ui.lock.PinDialog
import com.velnovel.app.ui.theme.Hammer

// App lock settings screen: description, PIN setup, biometrics, hold duration and the PIN dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLockScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // Destructuring takes only the first component of rememberSettings(), and the hold-duration
    // chips both read and write it.
    val (s) = rememberSettings()
    // setPin and changePin are kept as separate flags, but they open the same dialog and are
    // always cleared together.
    var setPin by remember { mutableStateOf(false) }
    var changePin by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val activity = LocalActivity.current
    // These strings are resolved during composition so the click handler below can pass plain
    // strings to the prompt.
    val bioTitle = stringResource(R.string.x_lock_bio_prompt)
    val bioPin = stringResource(R.string.decoy_cancel)
    SubScreen(title = stringResource(R.string.settings_stealth), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.stealth_desc),
            color = Hammer.colors.secondaryText, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )

        Group {
            // This row and the change-PIN row further down have opposite conditions, so exactly
            // one of them is on screen at a time.
            if (!app.lock.enabled) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .dipClick { setPin = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stealth_set_pin), fontSize = 14.sp, color = Hammer.colors.primaryText, fontWeight = FontWeight.Medium)
                        Text(
                            stringResource(R.string.stealth_set_pin_sub),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // Biometrics — only when the hardware/enrollment supports it.
        if (Biometrics.available(ctx)) {
            Group {
                Row(
                    modifier = Modifier.fillMaxWidth().dipClick {
                        // Without an activity there is nothing to host the prompt, so the click
                        // does nothing.
                        val a = activity
                        if (a != null) {
                            // The callback given to promptUnlock sets app.lock.enabled to false,
                            // so when it runs, the hold-duration and change-PIN sections below are
                            // no longer composed.
                            Biometrics.promptUnlock(a, bioTitle, bioPin) {
                                app.lock.enabled = false
                            }
                        }
                    }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.x_lock_adjust_threshold_label), fontWeight = FontWeight.Medium)
                        // The subtitle formats the current lockHoldSeconds value into its string
                        // resource.
                        Text(
                            stringResource(R.string.x_settings_label, s.lockHoldSeconds),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                    Icon(Icons.Filled.Description, contentDescription = null, tint = Hammer.colors.secondaryText)
                }
                Text(
                    stringResource(R.string.stealth_bio_to_disable),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Hammer.colors.secondaryText, fontSize = 12.sp,
                )
            }
        }

        // Hold duration and PIN options, shown only while the lock is enabled.
        if (app.lock.enabled) {
            SectionLabel(stringResource(R.string.stealth_hold_section))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is selected by exact float equality, so a stored value outside this
                // list, such as 1.5, selects no chip. The label keeps one decimal only for 0.5;
                // the other values are cut to whole numbers, so 2f shows as "2s".
                listOf(0.5f, 1f, 2f, 3f).forEach { sec ->
                    FilterChip(
                        selected = s.lockHoldSeconds == sec,
                        onClick = { s.lockHoldSeconds = sec },
                        label = { Text(if (sec == 0.5f) "0.5s" else "${sec.toInt()}s") },
                    )
                }
            }

            SectionLabel(stringResource(R.string.stealth_pin_section))
            Group {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .dipClick { changePin = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stealth_change_pin), fontSize = 14.sp, color = Hammer.colors.primaryText, fontWeight = FontWeight.Medium)
                        Text(
                            stringResource(R.string.stealth_change_pin_sub),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                }
            }

            Text(
                stringResource(R.string.stealth_unlock_note),
                color = Hammer.colors.secondaryText, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }

    // Either flag shows the same dialog. It stays composed until confirm or dismiss clears both
    // flags.
    if (setPin || changePin) {
        PinDialog(
            onConfirm = { code ->
                app.lock.setLockPin(code)
                if (!s.appLockDirect) s.appLockDirect = true
                setPin = false
                changePin = false
                platform.toast(app.getString(R.string.x_applock_toast))
            },
            onDismiss = { setPin = false; changePin = false },
        )
    }
}
