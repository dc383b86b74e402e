/*
 * Parses and classifies yyyy-MM-dd date strings and maps stored document codes to readable labels.
 * expiryBadge trims its input and treats empty as NONE. It uses parseYYYYMMDD to decide INVALID,
 * then compares the date against today's local date.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

internal object PTComplianceHelpers {

    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    val yyyyMMddFormatter: DateTimeFormatter get() = fmt

    /**
     * Any text that does not match the pattern gives null rather than an exception, and blank
     * input also gives null.
     */
    fun parseYYYYMMDD(s: String): LocalDate? {
        return runCatching {
            if (s.isBlank()) null else LocalDate.parse(s.trim(), fmt)
        }.getOrNull()
    }

    /**
     * Unparseable input counts as not past, and a date equal to now is not past.
     */
    fun isPast(dateString: String, now: LocalDate = LocalDate.now()): Boolean {
        val d = parseYYYYMMDD(dateString) ?: return false
        return d.isBefore(now)
    }

    /**
     * The 60-day window is half-open: today itself and 59 days ahead are EXPIRING_SOON, exactly 60
     * days ahead is ACTIVE, and yesterday is EXPIRED.
     */
    fun expiryBadge(expiryDateString: String?): PTComplianceExpiryBadge {
        val s = expiryDateString?.trim().orEmpty()
        if (s.isEmpty()) return PTComplianceExpiryBadge.NONE

        val d = parseYYYYMMDD(s) ?: return PTComplianceExpiryBadge.INVALID
        val today = LocalDate.now()
        val soon = today.plusDays(60)

        return when {
            d.isBefore(today) -> PTComplianceExpiryBadge.EXPIRED
            d.isBefore(soon) -> PTComplianceExpiryBadge.EXPIRING_SOON
            else -> PTComplianceExpiryBadge.ACTIVE
        }
    }

    fun humanDocType(docType: String?): String {
        val t = docType?.trim().orEmpty()
        if (t.isEmpty()) return "Document"

        val map = mapOf(
            "passport" to "Passport",
            "rightToWork" to "Right to Work",
            "recruitment" to "Recruitment evidence",
            "employmentContract" to "Employment contract",
            "dbs" to "DBS check",
            "visa" to "Visa",
            "cos" to "Certificate of Sponsorship",
            "orgInsurance" to "Insurance",
            "icoCertificate" to "ICO registration",
            "cqcRegistration" to "CQC registration",
            "policy" to "Policy document",
            "rateCard" to "Rate card",
            "bankEvidence" to "Bank details evidence"
        )

        // Unknown codes fall back to the trimmed code itself, and the lookup is case sensitive.
        return map[t] ?: t
    }

    fun prettyDate(date: Date): String {
        // Converts at UTC, so near midnight the printed day can differ from the device's local
        // day.
        val ld = date.toInstant().atZone(ZoneOffset.UTC).toLocalDate()
        return yyyyMMddFormatter.format(ld)
    }
}
