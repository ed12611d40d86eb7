/*
 * Shared thread pool, with threads named through NamedThreadFactory, and the coroutine dispatcher
 * built on it for blocking work.
 */
package coroutines

import common.NamedThreadFactory

import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

// Grows from 1 up to 20 threads; idle threads expire after 60 seconds.
val IOExecutor: ThreadPoolExecutor = ThreadPoolExecutor(1, 20, 60L, TimeUnit.SECONDS, SynchronousQueue(), NamedThreadFactory("IOPool", Executors.defaultThreadFactory()))
/**
 * Coroutines dispatched here run on IOExecutor, whose SynchronousQueue stores no tasks, so each
 * dispatch needs an idle or newly started thread.
 */
val IOContext: ExecutorCoroutineDispatcher = IOExecutor.asCoroutineDispatcher()
