package I2

/** The App Check component. */
interface AppCheckInterop
