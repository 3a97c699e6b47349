/*
 * Holds the FlutterJNI instance it was given, and nothing else.
 */
package embedding

import io.flutter.embedding.engine.FlutterJNI

class EngineLoader(@JvmField val jni: FlutterJNI)
