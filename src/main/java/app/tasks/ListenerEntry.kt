/*
 * Pairs a listener with the executor it runs on.
 */
package app.tasks

import java.util.concurrent.Executor

class ListenerEntry(@JvmField val listener: Runnable, @JvmField val executor: Executor)
