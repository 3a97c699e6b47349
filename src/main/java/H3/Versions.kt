package H3

/** The version of a library that the app uses. */
data class LibraryVersion(val libraryName: String, val version: String)

/** The library versions of the app's components, and the shared registrar of the others. */
class LibraryVersions(@JvmField val libraryVersions: Set<Any?>, @JvmField val registrar: StringResources?)
