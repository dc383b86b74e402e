package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ShiftCard(
    shift: Shift,
    ui: GrantHomeUiState,
    isProfileComplete: Boolean,
    onAccept: () -> Unit,
    onAcceptProfileIncomplete: () -> Unit,
    onClockIn: () -> Unit,
    onClockOut: () -> Unit,
    onUpload: () -> Unit,
    fetchUser: (String) -> Unit,
    canAccept: Boolean
) {
    // A missing status counts as open, and lowercasing makes the later checks ignore case, so
    // "OPEN" and "open" behave alike.
    val rawStatus = (shift.status ?: "open").lowercase()
    // A null or negative slot count becomes 0, so every slot check and the "Slots: N left" text
    // never see a negative number.
    val maxSlotsInt = (shift.maxSlots ?: 0).coerceAtLeast(0)
    // An open shift with no slots left is shown and treated as filled. For example, status "Open"
    // with maxSlots 0 gets the filled chip and a disabled accept button.
    val effectiveStatus =
        if (rawStatus == "open" && maxSlotsInt <= 0) "filled" else rawStatus
    val myAcc = ui.myAcceptanceByShiftId[shift.id]
    // The user counts as accepted if their uid is in acceptedBy or they hold an acceptance record,
    // so either source alone is enough.
    val iAmAccepted = (shift.acceptedBy.orEmpty().contains(ui.uid) || myAcc != null)
    // This is an exact, case-sensitive match after trimming; staff see the accepted list and get
    // no accept or timer controls.
    val isCareHomeStaffView = ui.userRole.trim() == "Care home staff"
    val thisShiftOrgId = shift.orgId
    // This is true only when the shift belongs to another of the user's orgs. A null orgId, the
    // current org, or an org the user is not in leaves it false.
    val differentAgency =
        thisShiftOrgId != null && thisShiftOrgId != ui.myOrgId && thisShiftOrgId in ui.myOrgIds
    val borderColor = if (differentAgency) Color(0xFFA855F7) else Color(0xFF2A2A2E)
    val chipFg = when (effectiveStatus) {
        "open" -> Color(0xFFA7F3D0)
        "filled" -> Color(0xFFFDE68A)
        "closed" -> Color(0xFFFECACA)
        else -> Color.White
    }
    val chipBg = when (effectiveStatus) {
        "open" -> Color(0xFF0F3A1F)
        "filled" -> Color(0xFF3A2F11)
        "closed" -> Color(0xFF3A1111)
        else -> Color(0xFF2A2A2E)
    }

    // The shimmer only runs on shifts that can still be taken.
    val shouldShimmer = effectiveStatus == "open" && maxSlotsInt > 0

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF1B1B1D))
            // diagonal tint for shifts from another of the user's orgs
            .then(
                if (differentAgency)
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(Color(0xFF6366F1).copy(alpha = 0.22f), Color.Transparent),
                            start = Offset(1000f, 0f), end = Offset(0f, 1200f)
                        )
                    ) else Modifier
            )
            .neonGlow(
                color = if (differentAgency) Color(0xFFA855F7) else Color(0xFF2A2A2E),
                cornerRadius = 18.dp,
                glowRadius = 22.dp,
                maxAlpha = if (differentAgency) 0.45f else 0.22f,
                strokeWidth = 2.dp
            )
            .border(
                BorderStroke(if (differentAgency) 1.6.dp else 1.dp, borderColor),
                RoundedCornerShape(18.dp)
            )
            .then(if (shouldShimmer) Modifier.shimmerPlusLighter(18.dp) else Modifier)
            .padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${shift.careHomeName ?: "Care Home"} — ${shift.date ?: ""}",
                    fontWeight = FontWeight.Bold, fontSize = 15.5.sp,
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = effectiveStatus.uppercase(),
                    color = chipFg,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(chipBg)
                        .padding(horizontal = 11.dp, vertical = 4.dp)
                )
            }

            // Small "different agency" label (subtle)
            if (differentAgency) {
                // Only the first four characters of the org id are shown, followed by asterisks.
                // An id shorter than four characters is shown whole.
                Text(
                    "Org: ${thisShiftOrgId?.take(4)}***",
                    color = Color(0xFFA855F7),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFF111827))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                )
            }

            // Chips scroll sideways instead of wrapping, so long values keep the card height
            // fixed.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Chip("Time: ${to12hm(shift.startTime)}–${to12hm(shift.endTime)}")
                Chip("Break: ${shift.breakMinutes ?: 0}m")
                Chip("Pay: £${fmtMoney(shift.hourlyPay)}/hr")
                Chip("Slots: $maxSlotsInt left")
                AudChip(audienceLabel(shift.audience))
            }

            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Address & Info", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = shift.careHomeAddress ?: "",
                    color = Color.White, fontSize = 12.8.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 3
                )
            }
            if (!shift.extraNote.isNullOrBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Extra Note", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = shift.extraNote,
                        color = Color.White, fontSize = 12.8.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Skills Needed", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val skills = shift.skills.orEmpty()
                    if (skills.isEmpty()) Text("(none specified)", color = Color(0xFFA0A3AB), fontSize = 12.8.sp)
                    else skills.forEach { SkillPill(it) }
                }
            }

            if (isCareHomeStaffView) {
                Text(
                    "Accepted Staff",
                    color = Color(0xFFD5D7DE),
                    fontSize = 12.8.sp,
                    fontWeight = FontWeight.SemiBold
                )
                val staffUids = shift.acceptedBy.orEmpty()
                if (staffUids.isEmpty()) {
                    Text("(No one has accepted yet)", color = Color(0xFFA0A3AB), fontSize = 12.8.sp)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        staffUids.forEach { uid ->
                            val user = ui.userCache[uid]
                            // No row is drawn for a uid missing from userCache. A fetch is
                            // requested instead, and the row appears once a later composition
                            // finds the user cached.
                            if (user == null) fetchUser(uid) else UserRow(user)
                        }
                    }
                }
            }

            // myAcc can be null here when the user is accepted only through acceptedBy.
            if (iAmAccepted && !isCareHomeStaffView) {
                CompactTimerPanel(acc = myAcc, onClockIn, onClockOut, onUpload)
            }

            if (!isCareHomeStaffView) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With an incomplete profile the button stays enabled even when canAccept is
                    // false, so the tap goes to the profile-completion path instead of accepting.
                    Button(
                        onClick = {
                            if (!isProfileComplete) onAcceptProfileIncomplete() else onAccept()
                        },
                        enabled = !iAmAccepted && effectiveStatus == "open" && maxSlotsInt > 0 &&
                            (canAccept || !isProfileComplete),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (!iAmAccepted && maxSlotsInt > 0) {
                                // Amber marks an incomplete profile and green a ready one.
                                // Whenever the button is disabled, disabledContainerColor is drawn
                                // instead.
                                if (!isProfileComplete) Color(0xFFF59E0B) else Color(0xFF22C55E)
                            } else Color(0xFF334155),
                            disabledContainerColor = Color.Gray.copy(alpha = 0.3f)
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        modifier = Modifier.height(34.dp)
                    ) {
                        Text(
                            when {
                                // Order matters: an accepted user sees "Accepted" even when no
                                // slots remain.
                                iAmAccepted -> "Accepted"
                                maxSlotsInt <= 0 -> "No Slots Left"
                                !isProfileComplete -> "Tap & Complete Profile"
                                else -> "Tap to Accept"
                            },
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Slots left: $maxSlotsInt",
                        color = Color(0xFFA0A3AB),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // The poster is taken from the createdBy map: "name" first, then "email", and "Admin"
            // if neither is a String.
            val offerName = (shift.createdBy?.get("name") as? String)
                ?: (shift.createdBy?.get("email") as? String)
                ?: "Admin"
            // With no createdAt the date part is empty, leaving "Posted by: Admin • " with a blank
            // date.
            val offerDate = shift.createdAt?.toDate()?.let { DateFormat.format("dd/MM/yyyy", it) } ?: ""
            Text("Posted by: $offerName • $offerDate", color = Color(0xFFA0A3AB), fontSize = 12.sp)
        }
    }
}
