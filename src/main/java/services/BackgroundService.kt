package services

import core.AppInstance
import java.util.concurrent.Executor

/** A service of [app] that runs its work on a background and a blocking executor. */
class BackgroundService(@JvmField val app: AppInstance, @JvmField val backgroundExecutor: Executor, @JvmField val blockingExecutor: Executor)
