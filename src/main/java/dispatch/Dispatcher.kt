package dispatch

import context.ContextElement

open class Dispatcher : ContextElement
