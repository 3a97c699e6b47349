// Stands in for Flutter's accessibility bridge and the channel delegate that holds it.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class AccessibilityMessageHandler(@JvmField val bridge: AccessibilityBridge)

// Sends accessibility events for the virtual nodes of the root view [rootView], while accessibility is on.
class AccessibilityBridge(@JvmField val rootView: View, private val manager: AccessibilityManager) {
    @Suppress("DEPRECATION")
    fun obtainAccessibilityEvent(virtualViewId: Int, eventType: Int): AccessibilityEvent = AccessibilityEvent.obtain(eventType).apply {
        packageName = rootView.context.packageName
        setSource(rootView, virtualViewId)
    }

    fun sendAccessibilityEvent(event: AccessibilityEvent) {
        if (manager.isEnabled) rootView.parent?.requestSendAccessibilityEvent(rootView, event)
    }

    fun sendAccessibilityEvent(virtualViewId: Int, eventType: Int) {
        if (manager.isEnabled) sendAccessibilityEvent(obtainAccessibilityEvent(virtualViewId, eventType))
    }
}
