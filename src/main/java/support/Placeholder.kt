package support

/** A value that stands for something not known yet. */
class Placeholder
