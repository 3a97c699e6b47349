/*
 * Three priority levels, whose declaration order sets their ordinals.
 */
package priority

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
