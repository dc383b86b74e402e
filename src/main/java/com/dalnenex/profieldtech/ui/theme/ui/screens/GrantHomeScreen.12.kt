package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

@Composable
fun SkillPill(text: String) {
    Text(
        text = text,
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(Color(0xFF121214), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF2B2B2F), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

// Converts "HH:mm" to a 12-hour "h:mm AM/PM" string.
fun to12hm(timeStr: String?): String {
    if (timeStr.isNullOrBlank()) return ""
    val parts = timeStr.split(":").mapNotNull { it.toIntOrNull() }
    // Input with fewer than two numeric fields is returned unchanged.
    if (parts.size < 2) return timeStr
    val h = parts[0]
    val m = parts[1]
    val am = h < 12
    // Hours 0 and 12 both show as 12, so "00:05" gives "12:05 AM" and "12:30" gives "12:30 PM".
    val h12 = if (h % 12 == 0) 12 else h % 12
    return "%d:%02d %s".format(h12, m, if (am) "AM" else "PM")
}

fun audienceLabel(aud: Audience?): String {
    val a = aud ?: Audience()
    // Mode matching ignores case, and unknown modes read as Public.
    return when (a.mode.lowercase()) {
        "public" -> "Public"
        "roles" -> {
            // An empty role list shows as "Roles: —".
            val list = a.roles.joinToString(", ").ifEmpty { null }
            "Roles: ${list ?: "—"}"
        }

        "users" -> "Targeted"
        else -> "Public"
    }
}

// Time since clock-in, up to clock-out or now, as "HH:MM:SS".
fun calcElapsed(acc: Acceptance?): String {
    if (acc == null) return "00:00:00"
    val startedAt = acc.clock?.startedAt?.toDate() ?: return "00:00:00"
    val end = (acc.clock?.stoppedAt?.toDate() ?: Date())
    var sec = ((end.time - startedAt.time) / 1000)
    // Hours do not wrap at 24, so 90061 seconds gives "25:01:01".
    val h = sec / 3600; sec %= 3600
    val m = sec / 60;   sec %= 60
    return "%02d:%02d:%02d".format(h, m, sec)
}

fun fmtMoney(n: Double?): String {
    val v = n ?: 0.0
    // Formats with the default locale, so the decimal separator may be a comma.
    return "%.2f".format(v)
}
