/*
 * Holds seven composable lambdas as properties of one object. Each is built once through
 * composableLambdaInstance with a fixed integer key, tracked set to false, and a body held in a
 * separately named value. One property has the AnimatedContentScope shape and takes its target
 * state as Any?. The other six have the RowScope shape. Since every property is initialized once
 * with the object, each read of a given property returns the same instance.
 */
package com.velnovel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas used by HammerRoot, created once and shared across recompositions.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$HammerRootKt` {
    /**
     * The key matches the digits in the property name, with the leading underscore marking a
     * negative key. The cast only narrows the static type, because generic arguments are not
     * checked at runtime.
     */
    internal val `lambda$_783445649`: Function4<AnimatedContentScope, Any?, Composer, Int, Unit> =
        composableLambdaInstance(
            -783445649,
            false,
            ComposableSingletonsHammerRootLambda_783445649,
        ) as Function4<AnimatedContentScope, Any?, Composer, Int, Unit>

    /**
     * From here on, every property shares this RowScope shape and differs only in key and body.
     */
    internal val `lambda$947488426`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            947488426,
            false,
            ComposableSingletonsHammerRootLambda947488426,
        ) as Function3<RowScope, Composer, Int, Unit>
    
    internal val `lambda$239053203`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            239053203,
            false,
            ComposableSingletonsHammerRootLambda239053203,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_422536270`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -422536270,
            false,
            ComposableSingletonsHammerRootLambda_422536270,
        ) as Function3<RowScope, Composer, Int, Unit>
    
    internal val `lambda$1428630323`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1428630323,
            false,
            ComposableSingletonsHammerRootLambda1428630323,
        ) as Function3<RowScope, Composer, Int, Unit>

    
    internal val `lambda$1881754255`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1881754255,
            false,
            ComposableSingletonsHammerRootLambda1881754255,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1143440040`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1143440040,
            false,
            ComposableSingletonsHammerRootLambda_1143440040,
        ) as Function3<RowScope, Composer, Int, Unit>
}
