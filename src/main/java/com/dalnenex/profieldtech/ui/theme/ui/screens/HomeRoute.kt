package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * Destinations the home screen's menu opens; App.kt maps each one to a route.
 */
enum class HomeRoute {
    TASKS,
    PROFILE,
    ROTA,
    HOLIDAY_REQUEST,
    AI_SCANNER,
    UPDATE_INFO,
    PAYSLIP,
    SETTINGS,
    ANALYTICS
}
