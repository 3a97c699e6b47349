package Z2

import java.io.File

/** A file store with its files directory. */
class FileStore(@JvmField val filesDir: File)
