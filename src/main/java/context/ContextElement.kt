/*
 * Declares a memberless marker interface, which Dispatcher implements.
 */
package context

interface ContextElement
