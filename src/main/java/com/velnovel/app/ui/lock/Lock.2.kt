package com.velnovel.app.ui.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnovel.app.core.AppLock

@Composable
fun PinEntryDialog(title: String, lock: AppLock, onSuccess: () -> Unit, onCancel: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Rounds up to whole seconds, so 1001 ms shows as 2s and any remaining wait shows at least 1s.
    var waitSec by remember { mutableStateOf((lock.waitMs() + 999) / 1000) }
    var tries by remember { mutableStateOf(0) }

    // обновляем отсчёт ожидания
    LaunchedEffect(tries) {
        // Polls every 500 ms until the lock's wait ends, then sets zero so input is accepted
        // again.
        while (lock.waitMs() > 0L) {
            waitSec = (lock.waitMs() + 999) / 1000
            kotlinx.coroutines.delay(500)
        }
        waitSec = 0L
    }

    // Verifies the typed PIN; a wrong one clears the input and bumps the tries counter,
    // which restarts the wait countdown above.
    fun check() {
        if (lock.verify(pin)) onSuccess() else { wrong = true; pin = ""; tries++ }
    }

    val onDigit: (String) -> Unit = { d ->
        if (waitSec <= 0L) { wrong = false
            if (pin.length < 8) pin += d
            // An eighth digit submits at once; shorter PINs need OK.
            if (pin.length == 8) check() }
    }
    val onBackspace: () -> Unit = { pin = pin.dropLast(1); wrong = false }
    // OK needs at least four digits and no pending wait.
    val onOk: () -> Unit = { if (waitSec == 0L && pin.length >= 4) check() }

    Dialog(onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PinPad(title, pin, wrong, onDigit, onBackspace, onCancel, onOk,
            message = if (waitSec > 0L) "⏳ ${waitSec}s" else null)
    }
}
