package app.backpress

/** An action to run at most once; null once it has run. */
class DeferredAction(@JvmField var action: Runnable?)
