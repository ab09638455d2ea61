package com.norlarex.app.model

/** What the settings screen shows for the mock-location tool, as the view model detects it. */
enum class MockLocationReadiness {
    /**
     * Listed in setup order, with READY last once neither earlier step is outstanding.
     */
    DEV_OPTIONS_DISABLED,
    APP_NOT_SELECTED,
    READY,
}
