package android.app

// Always reports the normal UI mode type on desktop.
class UiModeManager {
    /**
     * One is the normal mode type.
     */
    val currentModeType: Int = 1
}
