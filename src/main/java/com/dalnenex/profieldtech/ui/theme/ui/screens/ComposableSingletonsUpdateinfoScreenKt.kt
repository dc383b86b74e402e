/*
 * Holds ready-made composable lambdas for an update-info screen: a title header row, a small
 * "Pick" label for a row-based slot, and two hint texts. Each one is a stateless top-level value,
 * so any caller can pass it straight into a composable slot.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out the brand title on the left and a dimmer subtitle on the right, both with white text
 * for a dark background.
 */
internal val updateInfoHeader: @Composable () -> Unit =     {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "ProfieldTech",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Keeps at least 10dp between the two texts even when the weighted spacer gets
                    // no width.
                    Spacer(Modifier.width(10.dp))
                    // Takes whatever width the texts leave unused, so the subtitle sits at the
                    // row's right edge; this call compiles only because the Row content lambda has
                    // a RowScope receiver.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "Update documents & certifications",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

internal val positionPlaceholder: @Composable () -> Unit =     { Text("e.g. Carer, Senior Carer, Nurse, Support Worker, Doctor") }

/**
 * The RowScope receiver lets this fit a row-content slot such as a button's. With softWrap off and
 * one line, a narrow slot cuts the label with an ellipsis rather than wrapping it.
 */
internal val pickButtonLabel: @Composable RowScope.() -> Unit =     {
                                    Text(
                                        text = "Pick",
                                        color = Color.White.copy(alpha = 0.9f),
                                        fontSize = 12.sp,
                                        overflow =
                                            androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        softWrap = false,
                                        maxLines = 1
                                    )
                                }

/**
 * Like the position hint, it sets no style, so it takes the surrounding text style.
 */
internal val certificationNamePlaceholder: @Composable () -> Unit =     { Text("Certification name") }
