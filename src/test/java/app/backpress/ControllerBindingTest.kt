/*
 * Checks that a ControllerBinding becomes the only listener of its controller, whose action
 * targets the owner with index 29, and that a change reaching a binding with no owner throws.
 */
package app.backpress

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerBindingTest {
    @Test
    fun registersWithItsControllerAndReceivesChanges() {
        val owner = OnBackDispatcher(null)
        val binding = ControllerBinding(owner)
        assertEquals(listOf(binding), binding.controller.listeners)
        assertSame(owner, binding.controller.action!!.target)
        assertEquals(29, binding.controller.action!!.index)
        // With an owner present, the change is delivered without throwing.
        binding.controller.setValue(true)

        // onChanged checks its owner, so a change reaching a binding without one throws.
        val orphan = ControllerBinding(null)
        assertThrows(NullPointerException::class.java) { orphan.controller.setValue(true) }
    }
}
