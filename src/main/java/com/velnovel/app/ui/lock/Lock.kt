/*
 * Builds the app-lock UI in Compose: the locked screen, a PIN entry dialog checked against
 * AppLock, a two-step PIN setup dialog, and the first-run screen. LockScreen keeps an askPin flag.
 * A biometric result, a long press or the accessibility click on the bottom button decides whether
 * it unlocks or sets that flag. When the flag is set, PinEntryDialog appears. A correct PIN goes
 * through unlockWithPin, which clears the flag before calling onUnlocked. Both PIN dialogs own
 * their entry state and drive the stateless PinPad, which only draws dots and keys and forwards
 * presses. The private helpers take MutableState objects so they can write to a composable's state
 * from outside its scope.
 */
package com.velnovel.app.ui.lock

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.velnovel.app.R
import com.velnovel.app.core.AppLock
import com.velnovel.app.platform.painterResource
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Locked screen; onUnlocked is called after a successful biometric check or from the PIN dialog's
 * onSuccess, never on dismiss.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    // app provides settings.lockBiometrics for the biometric decision and app.lock, the AppLock
    // that the PIN dialog verifies against.
    val app = rememberApp()
    // The MutableState object is kept alongside the delegated var because unlockWithPin and
    // onPressHold receive the state itself and write it from outside this function.
    val askPinState = remember { mutableStateOf(false) }
    var askPin by askPinState

    // Hold progress is read in the Canvas below as a sweep of 360f * value, so 0.5f draws a half
    // ring starting at the top; it is handed to onPressHold together with the scope and jobState.
    val hold = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val jobState = remember { mutableStateOf<Job?>(null) }
    val unlockLabel = stringResource(R.string.a11y_enter_code)

    val activity = LocalActivity.current
    // Remembered without keys, so it is computed once per entry into composition; a later change
    // to the setting or to biometric availability does not show until the screen is composed
    // again.
    val bioOn = remember {
        app.settings.lockBiometrics && activity != null && Biometrics.available(activity)
    }
    val bioTitle = stringResource(R.string.x_lock_bio_prompt)
    val usePinLabel = stringResource(R.string.x_lock_bio_use_pin)
    // True while a system prompt is pending; the callback clears it, so repeated taps start at
    // most one prompt at a time.
    var bioBusy by remember { mutableStateOf(false) }

    // System biometric prompt; success unlocks, otherwise the PIN entry opens.
    fun askBiometrics() {
        // Returns without doing anything when biometrics are off, there is no activity, or a
        // prompt is already showing.
        if (!bioOn || activity == null || bioBusy) return
        bioBusy = true
        // The callback's ok flag picks the path: true unlocks, while any false result opens the
        // PIN dialog so the user is never left without a way in.
        Biometrics.authenticate(activity, bioTitle, usePinLabel) { ok ->
            bioBusy = false
            if (ok) {
                onUnlocked()
            } else {
                askPin = true
            }
        }
    }

    // The effect is keyed on Unit, so it runs once per composition entry and waits 250 ms before
    // prompting.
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
            // The hint switches to the biometric wording whenever bioOn is true, matching the
            // extra prompt button shown below.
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
                    onClick { askPin = true; true } // a11y: open the PIN entry directly
                }
                .pointerInput(Unit) {
                    // Each press hands the coroutine scope, hold animatable, app, askPin state,
                    // job state and the press scope to onPressHold.
                    detectTapGestures(
                        onPress = { onPressHold(scope, hold, app, askPinState, jobState, it) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The radius is half the box minus 2dp, so the 2dp stroke stays inside the bounds:
                // in the 72dp box the radius is 34dp and the stroke spans 33dp to 35dp, within the
                // 36dp half-width.
                drawCircle(HammerRing, radius = size.minDimension / 2 - 2.dp.toPx(), style = Stroke(2.dp.toPx()))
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

    // Success goes through unlockWithPin, which hides this dialog before unlocking; cancel only
    // hides it, so onUnlocked is never reached from a dismiss.
    if (askPin) {
        PinEntryDialog(
            stringResource(R.string.decoy_pin_title),
            app.lock,
            onSuccess = { unlockWithPin(askPinState, onUnlocked) },
            onCancel = { askPin = false },
        )
    }
}

/**
 * This is the faint track colour that both ring-drawing paths paint beneath the brand-coloured
 * progress arc.
 */
private val HammerRing = Color(0x33888888)

@Composable
fun PinEntryDialog(title: String, lock: AppLock, onSuccess: () -> Unit, onCancel: () -> Unit) {
    // pin, wrong and tries are kept as MutableState objects because checkPinEntry writes them
    // directly.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val wrongState = remember { mutableStateOf(false) }
    var wrong by wrongState
    // This is ceiling division from milliseconds to seconds: 1500 ms gives (1500+999)/1000 = 2, 1
    // ms gives 1, and 0 gives 0, so any remaining wait shows as at least one second.
    var waitSec by remember { mutableStateOf((lock.waitMs() + 999) / 1000) }
    val triesState = remember { mutableStateOf(0) }
    val tries by triesState

    // обновляем отсчёт ожидания
    LaunchedEffect(tries) {
        while (lock.waitMs() > 0L) {
            waitSec = (lock.waitMs() + 999) / 1000
            kotlinx.coroutines.delay(500)
        }
        waitSec = 0L
    }

    // Verifies the typed PIN; a wrong one clears the input and bumps the tries counter,
    // which restarts the wait countdown above.
    fun check() = checkPinEntry(lock, onSuccess, pinState, wrongState, triesState)

    // Digits are ignored during a wait, and each digit clears the red error state. The eighth
    // digit submits on its own, so 8 is the maximum length.
    val onDigit: (String) -> Unit = { d ->
        if (waitSec <= 0L) { wrong = false
            if (pin.length < 8) pin += d
            if (pin.length == 8) check() }
    }
    val onBackspace: () -> Unit = { pin = pin.dropLast(1); wrong = false }
    // OK needs the wait to be over and at least four digits, so PINs of 4 to 7 digits are
    // submitted with OK while 8 digits submit automatically.
    val onOk: () -> Unit = { if (waitSec == 0L && pin.length >= 4) check() }

    // Back or an outside tap calls onCancel. Turning off the platform width lets PinPad's
    // fillMaxSize cover the whole screen.
    Dialog(onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PinPad(title, pin, wrong, onDigit, onBackspace, onCancel, onOk,
            message = if (waitSec > 0L) "⏳ ${waitSec}s" else null)
    }
}

@Composable
fun PinDialog(onDone: (String) -> Unit, onCancel: () -> Unit) {
    // null means the first stage, where the user enters a new PIN; non-null holds that PIN while
    // it is being confirmed.
    var firstEntry by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var errorRes by remember { mutableStateOf<Int?>(null) }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val title = stringResource(
                if (firstEntry == null) R.string.stealth_set_pin else R.string.stealth_confirm_pin
            )
            // The lambdas are remembered without keys but still read current values, because the
            // delegated vars read through their state objects on every call.
            val onDigit: (String) -> Unit = remember {
                { ch ->
                    if (pin.length < 8) pin += ch
                    errorRes = null
                }
            }
            val onBackspace: () -> Unit = remember {
                { pin = pin.dropLast(1) }
            }
            // First entry sets the PIN, the second must match it before onDone fires.
            val onOk: () -> Unit = remember(onDone) {
                {
                    // For example, "123" shows the too-short error and clears. "1234" in the first
                    // stage is stored and the title switches to confirm. "1243" then shows the
                    // mismatch error and returns to the first stage.
                    if (pin.length < 4) {
                        errorRes = R.string.stealth_pin_short; pin = ""
                    } else if (firstEntry == null) {
                        firstEntry = pin; pin = ""
                    } else if (firstEntry == pin) {
                        onDone(pin)
                    } else {
                        errorRes = R.string.stealth_pin_mismatch; firstEntry = null; pin = ""
                    }
                }
            }

            // Dots stay red while any error is set, and the next digit clears it; backspace leaves
            // the error in place.
            PinPad(title, pin, errorRes != null, onDigit, onBackspace, onCancel, onOk,
                message = errorRes?.let { stringResource(it) })
        }
    }
}

@Composable
private fun PinPad(
    title: String,
    pin: String,
    wrong: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCancel: () -> Unit,
    onOk: () -> Unit,
    message: String? = null
) {
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the non-composable semantics block.
    val backspaceDescription = stringResource(R.string.a11y_backspace)
    val digitsDescription = stringResource(R.string.a11y_pin_digits, pin.length)
    Box(
        modifier = Modifier.fillMaxSize().background(Hammer.colors.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Hammer.colors.primaryText)
            // One dot per entered digit (at least four); the row announces the digit count.
            Row(
                modifier = Modifier.padding(vertical = 24.dp).semantics {
                    contentDescription = digitsDescription
                },
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // At least four dots are shown: 2 digits give four dots with the first two filled,
                // and 6 digits give six filled dots. The wrong flag turns every dot red.
                repeat(maxOf(4, pin.length)) { i ->
                    val c = when {
                        wrong -> red
                        i < pin.length -> brand
                        else -> Hammer.colors.border
                    }
                    Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(c))
                }
            }
            if (message != null) {
                Text(message, color = red, modifier = Modifier.padding(bottom = 12.dp))
            }
            // The key labels double as identifiers for dispatch below; the backspace label is
            // never drawn and an icon is shown instead.
            val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK"))
            keys.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    row.forEach { k ->
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(if (k == "OK") green.copy(alpha = 0.18f) else Hammer.colors.surface)
                                .clickable(role = Role.Button) {
                                    when (k) {
                                        "⌫" -> onBackspace()
                                        "OK" -> onOk()
                                        else -> onDigit(k)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Only backspace needs an explicit description; digit and OK keys are
                            // announced through their Text.
                            if (k == "⌫") {
                                Icon(
                                    Icons.AutoMirrored.Filled.Backspace,
                                    contentDescription = backspaceDescription,
                                    tint = Hammer.colors.primaryText
                                )
                            } else {
                                Text(
                                    k,
                                    fontSize = if (k == "OK") 18.sp else 26.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = if (k == "OK") green else Hammer.colors.primaryText
                                )
                            }
                        }
                    }
                }
            }
            // This button calls the same onCancel as dismissing the dialog, so both exits behave
            // the same.
            TextButton(onClick = onCancel, modifier = Modifier.padding(top = 12.dp)) {
                Text(stringResource(R.string.alert_cancel), color = Hammer.colors.secondaryText)
            }
        }
    }
}

// First-run screen: lays out the logo, tagline, feature rows and the start button.
@Composable
fun OnboardingScreen(onStart: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Hammer.colors.background), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().verticalScroll(rememberScrollState()).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The dark background fills the rounded 120dp frame behind the icon image.
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(28.dp)).background(Color(0xFF070809)),
            )
            Text("Hammer Proxy", color = Hammer.colors.primaryText, fontWeight = FontWeight.Bold, fontSize = 30.sp,
                modifier = Modifier.padding(top = 18.dp))
            Text(stringResource(R.string.onboard_tagline), color = Hammer.colors.secondaryText,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))

            Spacer(Modifier.height(36.dp))
            Feature(Icons.Filled.Speed, stringResource(R.string.onboard_speed))
            Feature(Icons.Filled.Public, stringResource(R.string.onboard_servers))
            Feature(Icons.Filled.PrivacyTip, stringResource(R.string.onboard_privacy))

            Spacer(Modifier.height(36.dp))
            PrimaryButton(stringResource(R.string.onboard_start), Modifier.fillMaxWidth(), onClick = onStart)
            Text(stringResource(R.string.x_onboard_vpn_note), color = Hammer.colors.secondaryText,
                fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

// This file holds a part of the lock-screen top-level code: a feature row,
// the biometric prompt, the lock-screen semantics and ring drawing, and the
// PIN entry checks.


@Composable
private fun Feature(icon: ImageVector, text: String) {
    // The text takes weight(1f), so long labels wrap within the space right of the icon instead of
    // pushing past the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon, contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Hammer.colors.secondaryText,
        )
        Text(
            text,
            modifier = Modifier.padding(start = 16.dp).weight(1f),
            color = Hammer.colors.primaryText,
        )
    }
}

// ---------- Экран ----------

private fun askBiometrics(
    activity: Activity?,
    bioOn: Boolean,
    bioTitle: String,
    usePinLabel: String,
    bioBusy: MutableState<Boolean>,
    askPin: MutableState<Boolean>,
    onUnlocked: () -> Unit,
) {
    // Returns early when there is no activity, biometrics are off, a prompt is pending, or the PIN
    // dialog is already open. Only a successful result calls onUnlocked; a false result just
    // clears the busy flag.
    val a = activity ?: return
    if (!bioOn || bioBusy.value || askPin.value) return
    bioBusy.value = true
    Biometrics.authenticate(
        a,
        bioTitle,
        usePinLabel,
    ) { ok ->
        bioBusy.value = false
        if (ok) onUnlocked()
    }
}

/**
 * The semantics give the node a button role and a label, and the labelled click action opens the
 * PIN entry; returning true reports the action as handled.
 */
private fun Modifier.unlockSemantics(unlockLabel: String, askPinState: MutableState<Boolean>): Modifier = semantics {
    role = Role.Button
    contentDescription = unlockLabel
    onClick(label = unlockLabel) { askPinState.value = true; true }
}

/**
 * The track circle uses drawCircle's default center and radius; the progress arc shares its 3dp
 * stroke with round caps and grows clockwise from the top as hold goes from 0f to 1f.
 */
private fun DrawScope.drawRing(hold: Animatable<Float, *>) {
    val stroke = 3.dp.toPx()
    drawCircle(color = HammerRing, style = Stroke(width = stroke))
    drawArc(
        color = brand,
        startAngle = -90f,
        sweepAngle = 360f * hold.value,
        useCenter = false,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

// Closes the PIN prompt and unlocks after a correct PIN.
private fun unlockWithPin(askPin: MutableState<Boolean>, onUnlocked: () -> Unit) {
    // The dialog flag is cleared before onUnlocked runs, so the PIN prompt is already closed when
    // the caller reacts to the unlock.
    askPin.value = false
    onUnlocked()
}

private fun checkPinEntry(
    lock: AppLock,
    onSuccess: () -> Unit,
    entryPin: MutableState<String>,
    entryWrong: MutableState<Boolean>,
    tries: MutableState<Int>,
) {
    // lock.attempt alone decides acceptance. On success the entry state is left as it is and
    // onSuccess decides what follows.
    if (lock.attempt(entryPin.value)) {
        onSuccess()
    } else {
        entryWrong.value = true
        entryPin.value = ""
        tries.value = tries.value + 1
    }
}

/**
 * Sets only the spoken description, for a node that announces the PIN digits.
 */
private fun SemanticsPropertyReceiver.padDigitsSemantics(digits: String) {
    contentDescription = digits
}
