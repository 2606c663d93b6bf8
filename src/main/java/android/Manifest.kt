package android

// Desktop stand-ins for the Android types the shared source refers to.
object Manifest {
    /**
     * Holds permission name constants only.
     */
    object permission {
        const val INTERNET = "android.permission.INTERNET"
    }
}
