package com.velnovel.app.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.velnovel.app.HammerApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Fills the hold indicator while pressed and asks for the PIN once it is full;
// releasing early cancels the fill and animates the indicator back to empty.
internal suspend fun PressGestureScope.onPressHold(
    scope: CoroutineScope,
    hold: Animatable<Float, AnimationVector1D>,
    app: HammerApp,
    askPinState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    offset: Offset,
) {
    var askPin by askPinState
    // The job is kept in shared state so a later press or release can cancel the fill that is
    // still running.
    var job by jobState
    job = scope.launch {
        // Snapping to zero restarts the fill from empty even if a previous release animation had
        // not finished.
        hold.snapTo(0f)
        hold.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = (app.settings.lockHoldSeconds * 1000).toInt(),
                easing = LinearEasing,
            ),
        )
        // Reached only if the fill completes; cancelling the job during animateTo skips this line.
        askPin = true
    }
    tryAwaitRelease()
    job?.cancel()
    // Runs after every release, including after a full hold, so the indicator always returns to
    // empty.
    scope.launch { hold.animateTo(0f, tween(150)) }
}
