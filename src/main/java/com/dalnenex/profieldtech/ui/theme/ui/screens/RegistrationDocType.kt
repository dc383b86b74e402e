/*
 * Lists registration document types, each pairing a stored raw key with a label for display.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

// Document types for registration
enum class RegistrationDocType(val rawValue: String, val displayName: String) {
    PASSPORT("passport", "Passport"),
    RIGHT_TO_WORK("rightToWork", "Right to Work"),
    RECRUITMENT("recruitment", "Recruitment Process"),
    EMPLOYMENT_CONTRACT("employmentContract", "Employment Contract"),
    /**
     * DBS and DBS_CHECK are separate entries with distinct raw keys.
     */
    DBS("dbs", "DBS"),
    DBS_CHECK("dbsCheck", "DBS Check"),
    VISA("visa", "Visa Details"),
    COS("cos", "Certificate of Sponsorship (CoS)")
}
