/*
 * Starts long-running coroutines in GlobalScope on IOContext, so they are not cancelled with the
 * caller's scope; AsyncLong yields a Deferred result, LaunchLong a Job.
 */
package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@DelicateCoroutinesApi
inline fun <T> AsyncLong(crossinline body: suspend CoroutineScope.() -> T): Deferred<T> = GlobalScope.async(IOContext) { body() }
@DelicateCoroutinesApi
inline fun <T> LaunchLong(crossinline body: suspend CoroutineScope.() -> T): Job = GlobalScope.launch(IOContext) { body() }
