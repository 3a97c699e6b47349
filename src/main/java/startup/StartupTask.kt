/*
 * Holds an EngineLoader for startup; the class adds no behaviour of its own.
 */
package startup

import embedding.EngineLoader

class StartupTask(@JvmField val loader: EngineLoader)
