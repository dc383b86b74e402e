/*
 * Tells whether a status message reports a failure or a success.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

internal enum class PTComplianceMsgKind { ERROR, SUCCESS }
