/*
 * Supplies fixed Compose content for a payslip screen: the top app bar and its title, a gap
 * between list items, the search field's placeholder and icon, the refresh button's content, an
 * organisation label and an open-PDF icon. Each is built once when the object initialises, so
 * callers pass the same lambda on every recomposition. None takes parameters, so data that varies
 * must come from the composables that use these slots. Colours come from PTTheme, except the top
 * bar, which uses fixed values.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared content lambdas kept as single instances, so Text, the top bar and list items get the
 * same lambda object on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsPayslipScreenKt {
    /**
     * Used as the title slot of topBar below, so the bar's title text and weight are set only
     * here.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Payslip Portal",
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The status-bar insets keep the bar clear of the system status bar, and the container is a
     * fixed near-black colour with white title content.
     */
    internal val topBar: @Composable () -> Unit = {
        androidx.compose.material3.CenterAlignedTopAppBar(
            title = topBarTitle,
            windowInsets = WindowInsets.statusBars,
            colors = androidx.compose.material3.TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color(0xFF0C0C0F),
                titleContentColor = Color.White
            )
        )
    }

    /**
     * The LazyItemScope receiver means this fits only a lazy list item slot, where it adds an 8 dp
     * vertical gap.
     */
    internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Search period or filename...",
            color = PTTheme.textMuted
        )
    }

    /**
     * A null content description leaves this icon unannounced by accessibility services, since the
     * placeholder already explains the field.
     */
    internal val searchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = PTTheme.textMuted
        )
    }

    /**
     * The RowScope receiver matches a button content slot: a 16 dp icon, an 8 dp gap, then a bold
     * 14 sp label. Neither sets a colour, so both take the button's content colour.
     */
    internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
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
    }

    /**
     * No style is set, so the label follows the surrounding text style.
     */
    internal val allOrganisationsLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("All Organisations")
    }

    /**
     * Unlike the search icon, this icon has a content description, so accessibility services
     * announce it as "Open PDF".
     */
    internal val openPdfIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.ArrowForward,
            contentDescription = "Open PDF",
            modifier = Modifier.size(18.dp),
            tint = PTTheme.primaryBlue
        )
    }
}
