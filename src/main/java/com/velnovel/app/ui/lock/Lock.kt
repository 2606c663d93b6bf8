package com.velnovel.app.ui.lock

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Locked screen; onUnlocked is called after a successful biometric check or from the PIN dialog's
 * onDecoy, never on dismiss.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val app = rememberApp()
    var askPin by remember { mutableStateOf(false) }

    val hold = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var job by remember { mutableStateOf<Job?>(null) }
    val unlockLabel = stringResource(R.string.a11y_enter_code)

    val activity = LocalActivity.current
    // Evaluated once each time the screen enters composition, so a change to lockBiometrics or to
    // the device's biometrics while it is shown only takes effect once the screen is re-entered.
    val bioOn = remember {
        app.settings.lockBiometrics && activity != null && Biometrics.available(activity)
    }
    val bioTitle = stringResource(R.string.x_lock_bio_prompt)
    val bioPin = stringResource(R.string.x_lock_bio_use_pin)
    var bioBusy by remember { mutableStateOf(false) }

    // System biometric prompt; success unlocks, otherwise the PIN entry opens.
    fun askBiometrics() {
        // bioBusy stops the automatic prompt and the button from opening a second prompt while one
        // is pending; the callback clears it whatever the result.
        if (!bioOn || activity == null || bioBusy) return
        bioBusy = true
        Biometrics.prompt(activity, bioTitle, bioPin) { ok ->
            bioBusy = false
            if (ok) {
                onUnlocked()
            } else {
                // Any result other than success falls back to the PIN dialog, so the user is never
                // left without a way in.
                askPin = true
            }
        }
    }

    LaunchedEffect(Unit) { // show the system prompt once as soon as the locked screen appears
        if (bioOn) {
            delay(250)
            askBiometrics()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Hammer.colors.background)
            .pointerInput(Unit) { detectTapGestures(onLongPress = { askPin = true }) }, // long-press anywhere -> PIN entry
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(Hammer.colors.secondaryText.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    Modifier.size(38.dp),
                    tint = Hammer.colors.secondaryText,
                )
            }
            Text(
                text = stringResource(R.string.lock_title),
                color = Hammer.colors.primaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 20.dp),
            )
            Text(
                text = stringResource(if (bioOn) R.string.x_lock_bio_hint else R.string.lock_hint),
                color = Hammer.colors.secondaryText,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 10.dp),
            )
            if (bioOn) {
                TextButton(
                    onClick = { askBiometrics() },
                    modifier = Modifier.padding(top = 14.dp),
                ) { Text(stringResource(R.string.x_lock_bio_prompt)) }
            }
        }

        // Bottom button with the hold ring.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp)
                .size(72.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = unlockLabel
                    // Returning true reports the action as handled.
                    onClick { askPin = true; true } // a11y: open the PIN entry directly
                }
                .pointerInput(Unit) {
                    // Each press restarts the hold, and a job still running from an earlier press
                    // is cancelled first. askPin is set only if the fill reaches 1 before release,
                    // because release cancels the job while animateTo is still suspended.
                    detectTapGestures(
                        onPress = {
                            job?.cancel()
                            job = scope.launch {
                                hold.animateTo(1f)
                                askPin = true
                            }
                            tryAwaitRelease()
                            job?.cancel()
                            scope.launch { hold.animateTo(0f) }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The radius is inset by the 2 dp stroke width so the ring stays inside the box.
                // In the 72 dp box the radius is 34 dp and the stroke reaches 35 dp.
                drawCircle(Hammer_ring, radius = size.minDimension / 2 - 2.dp.toPx(), style = Stroke(2.dp.toPx()))
                // progress of the current hold
                drawArc(brand, startAngle = -90f, sweepAngle = 360f * hold.value, useCenter = false, style = Stroke(2.dp.toPx()))
            }
            Icon(
                Icons.Filled.Fingerprint,
                contentDescription = null,
                Modifier.size(36.dp),
                tint = brand,
            )
        }
    }

    // Both callbacks clear askPin, which removes the dialog from composition.
    if (askPin) {
        PinEntryDialog(
            stringResource(R.string.decoy_pin_title),
            app.lock,
            onDecoy = {
                askPin = false
                onUnlocked()
            },
            onDismiss = { askPin = false },
        )
    }
}

private val Hammer_ring = Color(0x33888888)
