/*
 * Renders a support chat screen in Jetpack Compose whose state and actions all come from a
 * SupportChatViewModel. SupportChatScreen builds a layered background, then one rounded card that
 * stacks the top bar, the message thread and the composer, with an error banner drawn over the
 * card while the model reports an error. Each child reads the same view model: TopBarChat shows
 * profile fields, ThreadArea chooses between a sign-in notice, an admin notice, a spinner, an
 * empty state and the message list, and Composer edits the input and triggers sends. User actions
 * go back only through view model calls such as setInput, sendMessage, deleteMessage and
 * clearError.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Entry point of the screen; the view model defaults to the one scoped by viewModel(), so callers
 * and the children below share a single instance and its state.
 */
@Composable
fun SupportChatScreen(
    vm: SupportChatViewModel = viewModel()
) {
    val focus = LocalFocusManager.current
    // Created here instead of inside ThreadArea so the auto-scroll effect below and the LazyColumn
    // use the same scroll position.
    val listState = rememberLazyListState()

    // Keyed on the message count only, so it reruns when messages are added or removed but not
    // when a message changes in place. It follows new messages only if the user is already near
    // the end: with 20 messages and index 15 as the last visible item, 15 >= 14 holds and it
    // scrolls to index 19; if index 10 is the last visible item, nothing moves.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) {
            // Falls back to 0 when no items are laid out yet, such as when the list has just
            // replaced the loading state.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val nearBottom = lastVisible >= (vm.messages.size - 6)
            if (nearBottom) listState.animateScrollToItem(vm.messages.size - 1)
        }
    }

    // top background gradient
    val premiumBg = Brush.linearGradient(
        colors = listOf(
            Color(0xFFF5F7FB),
            Color(0xFFEEF2FF),
            Color(0xFFF8FAFC)
        )
    )
    // No center is given, so both radial washes are centered on the box they paint.
    val radial1 = Brush.radialGradient(
        colors = listOf(Color(0xFF2563EB).copy(alpha = 0.10f), Color.Transparent),
        radius = 900f
    )
    val radial2 = Brush.radialGradient(
        colors = listOf(Color(0xFF7C3AED).copy(alpha = 0.07f), Color.Transparent),
        radius = 900f
    )

    val shape = RoundedCornerShape(26.dp)

    // The backgrounds come before the insets padding so the gradients also fill the area under the
    // status bar and cutout. Only the top and sides are padded here; Composer handles the bottom
    // insets itself.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(premiumBg)
            .background(radial1)
            .background(radial2)
            .windowInsetsPadding(
                WindowInsets.statusBars
                    .union(WindowInsets.displayCutout)
                    .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
            )
    ) {
        // tap outside => clear focus
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // This layer sits under the card in drawing order; clearing focus on a tap it
                    // receives also hides the keyboard opened by the text field.
                    detectTapGestures(onTap = { focus.clearFocus() })
                }
        )

        // MAIN CARD
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clip(shape)
                .background(Color.White.copy(alpha = 0.80f))
                .border(1.dp, Color.White.copy(alpha = 0.60f), shape)
        ) {
            TopBarChat(vm = vm)
            // Weight 1 gives the thread all height left over after the top bar and composer, which
            // keeps the composer at the bottom of the card.
            ThreadArea(
                vm = vm,
                listState = listState,
                onDelete = { vm.deleteMessage(it) },
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
            Composer(vm = vm, onSend = { vm.sendMessage() })
        }

        // Banner (optional)
        vm.errorText?.let { msg ->
            ErrorBanner(
                text = msg,
                onClose = { vm.clearError() },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp)
            )
        }
    }
}

/* ================= TOP BAR ================= */

@Composable
private fun TopBarChat(
    vm: SupportChatViewModel,
    modifier: Modifier = Modifier
) {
    // Holds the same view model as vm, read for profile fields below.
    val p = vm

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.85f),
                        Color(0xFFEEF2FF).copy(alpha = 0.40f)
                    )
                )
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // avatar
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF2563EB), Color(0xFF7C3AED)))),
            contentAlignment = Alignment.Center
        ) {
            Text(p.profile.initials, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.width(12.dp))

        // name + me line
        Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
            // The admin case is checked first, so an admin always sees the fixed label even if a
            // name is set; a blank name falls back to a generic title.
            Text(
                text = if (p.profile.isAdmin) "Admin Account"
                else if (p.profile.name.isBlank()) "Support Chat"
                else p.profile.name,
                color = Color(0xFF0B1C33),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Same order as the title: admin text first, then a dash when there is no uid,
            // otherwise the profile's own line.
            Text(
                text = if (p.profile.isAdmin) "Admins should use admin chat panel"
                else if (p.profile.uid.isBlank()) "—"
                else p.profile.meLine,
                color = Color(0xFF5E6F8D),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // role pill
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.75f))
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(999.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // A blank role shows as "User".
            Text(
                text = p.profile.role.ifBlank { "User" },
                color = Color(0xFF1E293B),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/* ================= THREAD ================= */

@Composable
private fun ThreadArea(
    vm: SupportChatViewModel,
    listState: LazyListState,
    onDelete: (SupportChatMessage) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                listOf(
                    Color.Transparent,
                    Color(0xFFEEF2FF).copy(alpha = 0.22f)
                )
            )
        )
    ) {
        // states
        when {
            // The branch order decides what wins. The sign-in notice needs loading to be finished,
            // so a blank uid during a load still shows the spinner; the admin notice comes before
            // loading, so admins never see the spinner; the empty state is reached only once
            // loading is false.
            vm.profile.uid.isBlank() && !vm.isLoading -> {
                EmptyState(
                    badge = "U",
                    title = "You’re not signed in.",
                    subtitle = "Please sign in to use support chat.",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                listOf(Color(0xFF2563EB).copy(alpha = 0.04f), Color.Transparent),
                                radius = 900f
                            )
                        )
                )
            }

            vm.profile.isAdmin -> {
                EmptyState(
                    badge = "🔒",
                    title = "Admin account detected",
                    subtitle = "This screen is for users only. Please open your Admin Chat panel instead.",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                listOf(Color(0xFF2563EB).copy(alpha = 0.04f), Color.Transparent),
                                radius = 900f
                            )
                        )
                )
            }

            vm.isLoading -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                listOf(Color(0xFF2563EB).copy(alpha = 0.04f), Color.Transparent),
                                radius = 900f
                            )
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(10.dp))
                    Text("Loading messages…", color = Color(0xFF94A3B8), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }

            vm.messages.isEmpty() -> {
                EmptyState(
                    badge = "✦",
                    title = "No messages yet",
                    subtitle = "Send feedback to admin 👋",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                listOf(Color(0xFF2563EB).copy(alpha = 0.04f), Color.Transparent),
                                radius = 900f
                            )
                        )
                )
            }

            else -> {
                // Shares listState with the auto-scroll effect in SupportChatScreen, so that
                // effect reads and moves this list.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying items by id keeps each row tied to its message when others are
                    // inserted or deleted. Compose rejects duplicate keys, so ids must be unique
                    // within the list.
                    items(vm.messages, key = { it.id }) { msg ->
                        MessageBubbleRow(
                            message = msg,
                            isMine = msg.senderUid == vm.profile.uid,
                            timeText = vm.formattedTime(msg.createdAt),
                            onDelete = { onDelete(msg) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared centered layout for the sign-in, admin and empty-thread states; the caller's modifier
 * sets the size and background, and the padding is added on top of it.
 */
@Composable
private fun EmptyState(
    badge: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.45f)),
            contentAlignment = Alignment.Center
        ) {
            Text(badge, color = Color(0xFF0B1C33), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }

        Spacer(Modifier.height(10.dp))
        Text(title, color = Color(0xFF0B1C33), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = Color(0xFF5E6F8D), fontSize = 13.sp)
    }
}

/* ================= COMPOSER ================= */

@Composable
private fun Composer(
    vm: SupportChatViewModel,
    onSend: () -> Unit,
    modifier: Modifier = Modifier
) {
    val p = vm
    // Input is allowed only when the model reports ready, the user is not an admin and a uid is
    // present. Sending also needs text that is not only whitespace: "  hi " can be sent, "   "
    // cannot.
    val enabled = p.isReady && !p.profile.isAdmin && p.profile.uid.isNotBlank()
    val canSend = enabled && p.inputText.trim().isNotEmpty()

    val shape = RoundedCornerShape(16.dp)

    // Navigation bar and keyboard insets are padded here, so the composer rises above the keyboard
    // while the outer box pads only the top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .background(Color.White.copy(alpha = 0.88f))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.Black.copy(alpha = 0.08f))
        )

        // Bottom alignment keeps the send button level with the last line as the field grows up to
        // four lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            OutlinedTextField(
                value = p.inputText,
                onValueChange = { p.setInput(it) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp),
                enabled = enabled,
                textStyle = TextStyle(color = Color(0xFF0B1C33), fontSize = 15.sp),
                placeholder = { Text("Type a message…") },
                maxLines = 4,
                shape = shape
            )

            Spacer(Modifier.width(10.dp))

            // The clip comes before clickable so the press ripple stays inside the circle. When
            // canSend is false the button ignores taps but keeps the same gradient.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFF2563EB), Color(0xFF1D4ED8))))
                    .clickable(enabled = canSend) { onSend() }
                    .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("↑", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/* ================= MESSAGE BUBBLE ROW ================= */

@Composable
fun MessageBubbleRow(
    message: SupportChatMessage,
    isMine: Boolean,
    timeText: String,
    onDelete: () -> Unit
) {
    val bubbleShape = RoundedCornerShape(18.dp)

    // Caps the bubble width so long messages wrap instead of spanning the row; short messages
    // shrink to fit their text.
    val bubbleMaxWidth = 320.dp
    val mineBorder = Color(0xFF2563EB).copy(alpha = 0.14f)
    val otherBorder = Color.Black.copy(alpha = 0.04f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = bubbleMaxWidth)
                .clip(bubbleShape)
                .background(
                    if (isMine) {
                        Brush.linearGradient(listOf(Color(0xFFDBF3FF), Color(0xFFE8F7FF)))
                    } else {
                        Brush.linearGradient(listOf(Color(0xFFF3F5F8), Color(0xFFEEF2F7)))
                    }
                )
                .border(1.dp, if (isMine) mineBorder else otherBorder, bubbleShape)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            Text(
                text = message.text,
                color = Color(0xFF0B1C33),
                fontSize = 15.sp
            )

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 with a single line and an ellipsis lets a long sender name shrink so
                // the Delete button keeps its space.
                Text(
                    text = "${message.senderName} • $timeText",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF6B7F9A),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Delete shows only on the user's own messages and calls onDelete at once, without
                // any confirmation step.
                if (isMine) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable { onDelete() }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text("Delete", color = Color(0xFF64748B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/* ================= ERROR BANNER ================= */

@Composable
private fun ErrorBanner(
    text: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fills the width it is given; the caller's horizontal padding sets the gap from the screen
    // edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Red.copy(alpha = 0.92f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("!", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(10.dp))
        // Long error texts are cut to two lines so the banner stays short over the top bar.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(10.dp))
        // Zero content padding keeps the close button from taking the default padding of a text
        // button.
        TextButton(onClick = onClose, contentPadding = PaddingValues(0.dp)) {
            Text("✕", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
