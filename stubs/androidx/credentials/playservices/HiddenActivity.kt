// Stands in for the credentials library's hidden activity, with the static field the callers read.
package androidx.credentials.playservices

class HiddenActivity {
    companion object {
        /** The log tag of the activity. */
        @JvmField
        val TAG = "HiddenActivity"
    }
}
