/*
 * Holds five composable lambdas, each built once when this object is first used, so callers that
 * pass them reuse the same instances rather than building new ones on every composition.
 */
package id.astro.trader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Instance lambda composable singleton untuk AstroApp. */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAstroAppKt {
    /**
     * The cast gives the lambda a RowScope receiver plus Composer and Int parameters, and false
     * marks it as untracked.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(989421342, false, ComposableSingletonsAstroAppKt_1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same shape and setup as the lambda above, with its own key.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1867713287, false, ComposableSingletonsAstroAppKt_2) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1684068349, false, ComposableSingletonsAstroAppKt_3) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1732607002, false, ComposableSingletonsAstroAppKt_4) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike the other four, this one takes no RowScope receiver, only Composer and Int.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-959146833, false, ComposableSingletonsAstroAppKt_5) as Function2<Composer, Int, Unit>
}
