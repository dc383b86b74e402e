package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared content lambdas kept as single instances, so Text, the top bar and list items get the
 * same lambda object on every recomposition. The number passed with each lambda is its composition
 * group key.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PayslipScreenKt` {
    internal val `lambda$-30549684`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -30549684, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            // Reached only when the low two changed bits equal 2 (not forced and no argument
            // invalidated) and the composer allows skipping. The previous output is then kept
            // unchanged.
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        androidx.compose.material3.Text(
            text = "Payslip Portal",
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1861140889`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1861140889, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        // Status-bar insets keep the bar's content below the system status bar. The title lambda
        // above already draws in white.
        androidx.compose.material3.CenterAlignedTopAppBar(
            title = `lambda$-30549684`,
            windowInsets = WindowInsets.statusBars,
            colors = androidx.compose.material3.TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color(0xFF0C0C0F),
                titleContentColor = Color.White
            )
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1660866400`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1660866400, false
    ) { _: LazyItemScope, composer: Composer, changed: Int ->
        if ((changed and 0x11) == 16 && composer.skipping) {
            // Mask 0x11 checks the force bit and the LazyItemScope argument's bit. A value of 16
            // means the scope is unchanged and recomposition is not forced.
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        Spacer(Modifier.height(8.dp))
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$1925948116`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1925948116, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        androidx.compose.material3.Text(
            text = "Search period or filename...",
            color = PTTheme.textMuted
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1030255757`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1030255757, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        // A null description marks the icon as decorative, so accessibility services skip it.
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = PTTheme.textMuted
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$177581502`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        177581502, false
    ) { _: RowScope, composer: Composer, changed: Int ->
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        // Decorative, because the "Refresh" label in the same row already names the action.
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text = "Refresh",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1963245280`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1963245280, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        androidx.compose.material3.Text("All Organisations")
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1171760812`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1171760812, false
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@composableLambdaInstance
        }
        // This lambda holds only the icon and no text, so the icon carries the description that
        // screen readers announce.
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.ArrowForward,
            contentDescription = "Open PDF",
            modifier = Modifier.size(18.dp),
            tint = PTTheme.primaryBlue
        )
    } as Function2<Composer, Int, Unit>
}
