/*
 * An open base class holding a mutable, nullable completer.
 */
package capture

import app.futures.Completer

open class RequestState(@JvmField var completer: Completer?)
