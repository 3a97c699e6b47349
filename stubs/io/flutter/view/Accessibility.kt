// Stands in for Flutter's accessibility bridge and the channel delegate that holds it.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class AccessibilityMessageHandler(@JvmField val a: AccessibilityBridge)

// Sends accessibility events for the virtual nodes of the root view [a], while accessibility is on.
class AccessibilityBridge(@JvmField val a: View, private val manager: AccessibilityManager) {
    @Suppress("DEPRECATION")
    fun d(virtualViewId: Int, eventType: Int): AccessibilityEvent = AccessibilityEvent.obtain(eventType).apply {
        packageName = a.context.packageName
        setSource(a, virtualViewId)
    }

    fun h(event: AccessibilityEvent) {
        if (manager.isEnabled) a.parent?.requestSendAccessibilityEvent(a, event)
    }

    fun g(virtualViewId: Int, eventType: Int) {
        if (manager.isEnabled) h(d(virtualViewId, eventType))
    }
}
