/*
 * A GL-thread processor subclass that passes 19 to its parent and adds nothing.
 */
package dualgl

import gl.GlThreadProcessor

class DualGlProcessor : GlThreadProcessor(19)
