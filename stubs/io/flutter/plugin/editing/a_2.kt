// Stands in for a Flutter embedding marker interface, under the name the callers use.
package io.flutter.plugin.editing

interface a_2
