/*
 * Wraps app content in a Material 3 theme built from one fixed light color scheme and the shared
 * Typography. StockManagerTheme applies that theme. SelroRaTheme forwards its arguments to
 * StockManagerTheme.
 */
package com.selrinex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Brand colors that fill several roles in the scheme below. For example, KdmBlue is both primary
 * and onPrimaryContainer.
 */
private val KdmBlue = Color(0xFF0B4DA2)
private val KdmLightBlue = Color(0xFF5FA8E8)
private val KdmCircleBg = Color(0xFFD6E8FF)

/**
 * Roles not set here, such as tertiary and error, keep lightColorScheme's default values.
 */
private val LightColorScheme = lightColorScheme(
    primary = KdmBlue,
    onPrimary = Color.White,
    primaryContainer = KdmCircleBg,
    onPrimaryContainer = KdmBlue,
    
    secondary = KdmLightBlue,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEBF3FF),
    onSecondaryContainer = KdmBlue,

    background = Color(0xFFF7F9FC),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
)

@Composable
fun StockManagerTheme(
    darkTheme: Boolean = false, // Always force light theme
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // No shapes are passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content
    )
}

/**
 * SelroRaTheme passes every argument through to StockManagerTheme, so both names give
 * identical output.
 */
@Composable
fun SelroRaTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    StockManagerTheme(
        darkTheme = darkTheme,
        dynamicColor = dynamicColor,
        content = content
    )
}
