/*
 * Renders the compliance-update screen as a width-capped, scrollable column of card sections for
 * the user's position, compliance documents and certifications. All three sections are driven by
 * one PTComplianceVM, remembered across recompositions. The screen reads the view model's values,
 * busy flags and messages, and routes every edit and button press back to it; onAppear runs once
 * when the screen first enters composition. PTSection gives each block the same card frame, and
 * PTMessage shows a line only for non-null text. PTDocRow keeps a per-document expiry draft and
 * picked file to itself until its Update button hands both to the view model.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One shape shared by cards, rows and their borders, because a background and border drawn with
 * different shapes would leave mismatched corners.
 */
private val ptShape = RoundedCornerShape(16.dp)

@Composable
fun UpdateinfoScreen() {
    // remember keeps the same view model, and its state, across recompositions; without it every
    // recomposition would build a fresh one and lose typed input.
    val vm = remember { PTComplianceVM() }
    // The Unit key makes onAppear run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Two backgrounds are layered: the flat theme colour underneath, then the PTComplianceUI brush
    // painted over it.
    Box(
        Modifier.fillMaxSize().background(PTTheme.bgMain).background(PTComplianceUI.bgBrush()),
        contentAlignment = Alignment.TopCenter
    ) {
        // The outer Box centres this column, whose width is capped by containerWidthDp.
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed.
        Column(
            Modifier.widthIn(max = PTComplianceUI.containerWidthDp()).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header gets the same card fill and stroke as the sections but without their
            // inner padding or title.
            Box(Modifier.fillMaxWidth().background(PTTheme.card, ptShape).border(1.dp, PTTheme.cardStroke, ptShape)) {
                updateInfoHeader()
            }

            PTSection("Position") {
                Text("Current: ${vm.positionCurrent}", color = PTTheme.textMuted, fontSize = 13.sp)
                OutlinedTextField(
                    value = vm.positionInput,
                    onValueChange = { vm.positionInput = it },
                    label = { Text("Position") },
                    placeholder = positionPlaceholder,
                    singleLine = true,
                    colors = PTTheme.fieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                // The button is disabled while isSavingPosition is true, so taps during a save in
                // progress do nothing.
                Button(onClick = vm::savePosition, enabled = !vm.isSavingPosition) { Text("Save position") }
                // Both messages are always passed and each is skipped when null, so only the view
                // model's fields decide whether the error, the success line, neither or both
                // appear.
                PTMessage(vm.positionError, PTComplianceMsgKind.ERROR)
                PTMessage(vm.positionSuccess, PTComplianceMsgKind.SUCCESS)
            }

            PTSection("Compliance documents") {
                // The spinner sits above the list rather than replacing it, so documents already
                // loaded stay visible while loading.
                if (vm.isLoading) CircularProgressIndicator(color = PTTheme.primaryBlue)
                PTMessage(vm.docsError, PTComplianceMsgKind.ERROR)
                PTMessage(vm.docsSuccess, PTComplianceMsgKind.SUCCESS)
                // key(doc.id) binds each PTDocRow's remembered draft and picked file to its
                // document id. Without it, a reordered or shortened list would carry a draft onto
                // a different document.
                vm.docs.forEach { doc ->
                    key(doc.id) { PTDocRow(doc) { exp, uri -> vm.updateDocument(doc, exp, uri) } }
                }
            }

            PTSection("Certifications") {
                // Keying by row.id keeps each row's text fields attached to the right
                // certification when a row above it is removed.
                vm.certRows.forEach { row ->
                    key(row.id) {
                        Column(
                            Modifier.fillMaxWidth().background(PTTheme.rowBg, ptShape).padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Rows are treated as immutable: each keystroke builds a copy with one
                            // field changed and passes it to updateCertRow. The field shows the
                            // new text only once the view model's certRows reflects it.
                            OutlinedTextField(
                                value = row.name,
                                onValueChange = { vm.updateCertRow(row.copy(name = it)) },
                                placeholder = certificationNamePlaceholder,
                                singleLine = true,
                                colors = PTTheme.fieldColors(),
                                modifier = Modifier.fillMaxWidth()
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Dates are typed as free text; the label names the yyyy-MM-dd
                                // format, but nothing on this screen parses or checks it.
                                OutlinedTextField(
                                    value = row.issueDate,
                                    onValueChange = { vm.updateCertRow(row.copy(issueDate = it)) },
                                    label = { Text("Issue date (yyyy-MM-dd)") },
                                    singleLine = true,
                                    colors = PTTheme.fieldColors(),
                                    modifier = Modifier.weight(1f)
                                )
                                OutlinedTextField(
                                    value = row.expiryDate,
                                    onValueChange = { vm.updateCertRow(row.copy(expiryDate = it)) },
                                    label = { Text("Expiry date (yyyy-MM-dd)") },
                                    singleLine = true,
                                    colors = PTTheme.fieldColors(),
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // The row is removed by id, not by position in the list.
                            TextButton(onClick = { vm.removeCertRow(row.id) }) { Text("Remove") }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = vm::addCertRow) { Text("Add certification") }
                    Button(onClick = vm::saveCerts, enabled = !vm.isSavingCerts) { Text("Save certifications") }
                }
                PTMessage(vm.certError, PTComplianceMsgKind.ERROR)
                PTMessage(vm.certSuccess, PTComplianceMsgKind.SUCCESS)
            }
        }
    }
}

/**
 * Frames content as a padded card with a bold white title. content runs in ColumnScope, so callers
 * can use column-only modifiers such as weight.
 */
@Composable
private fun PTSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(PTTheme.card, ptShape).border(1.dp, PTTheme.cardStroke, ptShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Draws nothing for null text, so callers can pass optional messages without checking them. ERROR
 * gets the error colour and any other kind gets the success colour.
 */
@Composable
private fun PTMessage(text: String?, kind: PTComplianceMsgKind) {
    if (text == null) return
    val c = if (kind == PTComplianceMsgKind.ERROR) Color(0xFFFF6B6B) else Color(0xFF22C55E)
    Text(text, color = c, fontSize = 13.sp)
}

/**
 * One document card: type, a summary line and an expiry badge, then an editor whose expiry text
 * and picked file live only in this row. Update passes both to onUpdate and clears neither, so a
 * second press resends the same values.
 */
@Composable
private fun PTDocRow(doc: PTComplianceDoc, onUpdate: (String?, Uri?) -> Unit) {
    var expiry by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Uri?>(null) }
    // GetContent opens the system content picker. A cancelled pick delivers null, which clears any
    // file chosen earlier.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked = it }
    // The badge is worked out from doc.expiryDate on every recomposition, so it follows the
    // document as the view model reloads it.
    val badge = PTComplianceHelpers.expiryBadge(doc.expiryDate)
    // A percent-based corner radius of 50 rounds each end fully, giving a pill for any text
    // length.
    val pill = RoundedCornerShape(50)

    Column(
        Modifier.fillMaxWidth().background(PTTheme.rowBg, ptShape).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(PTComplianceHelpers.humanDocType(doc.docType), color = Color.White, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops missing parts before joining. A document with a name and an
                // update time but no expiry shows "name · Updated …" with no empty slot or doubled
                // separator.
                Text(
                    listOfNotNull(
                        doc.name,
                        doc.expiryDate?.let { "Expires $it" },
                        doc.updatedAt?.let { "Updated ${PTComplianceHelpers.prettyDate(it)}" }
                    ).joinToString(" · "),
                    color = PTTheme.textMuted,
                    fontSize = 12.sp
                )
            }
            Text(
                badge.title,
                color = badge.tint,
                fontSize = 11.sp,
                modifier = Modifier.background(badge.background, pill).border(1.dp, badge.border, pill)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = expiry,
                onValueChange = { expiry = it },
                label = { Text("New expiry (yyyy-MM-dd)") },
                singleLine = true,
                colors = PTTheme.fieldColors(),
                modifier = Modifier.weight(1f)
            )
            OutlinedButton(onClick = { picker.launch("*/*") }, content = pickButtonLabel)
        }
        // Only the URI's last path segment is shown, which can be an opaque id rather than a file
        // name, depending on the provider.
        picked?.let { Text("Picked: ${it.lastPathSegment}", color = PTTheme.textMuted, fontSize = 12.sp) }
        // The expiry is passed as typed, possibly an empty string, and picked may still be null if
        // no file was chosen.
        Button(onClick = { onUpdate(expiry, picked) }) { Text("Update document") }
    }
}
