package Z2

import java.io.File

/** A file store; [d] is its files directory. */
class FileStore(@JvmField val d: File)
