/*
 * A callback holder tied to one audio source.
 */
package app.media

import app.audio.AudioSource

class AudioCallback(@JvmField val source: AudioSource)
