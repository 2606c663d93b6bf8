package com.velnovel.app.ui.lock

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnovel.app.core.AppLock
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

// This file holds a part of the lock-screen top-level code: a feature row,
// the biometric prompt, the lock-screen semantics and ring drawing, and the
// PIN entry checks.

private val Hammer_ring = Color(0x33888888)

@Composable
private fun Feature(icon: ImageVector, text: String) {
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
    bioPin: String,
    bioBusy: MutableState<Boolean>,
    askPin: MutableState<Boolean>,
    onUnlocked: () -> Unit,
) {
    // With no activity, nothing is prompted and bioBusy stays false.
    val a = activity ?: return
    // Biometrics are never prompted while off, while a prompt is already open, or while PIN entry
    // is showing, so prompts cannot stack.
    if (!bioOn || bioBusy.value || askPin.value) return
    // This is set before the call so a repeat request during the prompt returns early. The
    // callback clears it on success and failure alike.
    bioBusy.value = true
    Biometrics.authenticate(
        a,
        bioTitle,
        bioPin,
    ) { ok ->
        bioBusy.value = false
        if (ok) onUnlocked()
    }
}

private fun Modifier.unlockSemantics(unlockLabel: String, askPinState: MutableState<Boolean>): Modifier = semantics {
    role = Role.Button
    contentDescription = unlockLabel
    // The accessibility click opens PIN entry directly, and returning true reports it handled.
    onClick(label = unlockLabel) { askPinState.value = true; true }
}

private fun DrawScope.drawRing(hold: Animatable<Float, *>) {
    val stroke = 3.dp.toPx()
    drawCircle(color = Hammer_ring, style = Stroke(width = stroke))
    // The arc starts at the top (-90°) and grows clockwise with hold. For example, hold 0.25
    // sweeps 90° and hold 1 closes the circle.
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
    if (lock.attempt(entryPin.value)) {
        onSuccess()
    } else {
        entryWrong.value = true
        // A wrong PIN clears the entry and counts one more try. A correct PIN leaves tries
        // unchanged.
        entryPin.value = ""
        tries.value = tries.value + 1
    }
}

private fun SemanticsPropertyReceiver.padDigitsSemantics(digits: String) {
    contentDescription = digits
}
