/*
 * Adds suspending versions of Transaction's prepare, commit and rollback that wait through
 * awaitResult for the callback. Commit and rollback map their result to empty, so they either
 * complete or throw.
 */
package io.vertx.kotlin.sqlclient

import io.vertx.core.AsyncResult
import io.vertx.core.Handler
import io.vertx.kotlin.coroutines.awaitResult
import io.vertx.sqlclient.PreparedStatement
import io.vertx.sqlclient.Transaction

suspend fun Transaction.prepareAwait(sql: String): PreparedStatement {
  return awaitResult { this.prepare(sql, it) }
}

suspend fun Transaction.commitAwait() {
  return awaitResult { this.commit({ ar -> it.handle(ar.mapEmpty()) }) }
}

suspend fun Transaction.rollbackAwait() {
  return awaitResult { this.rollback({ ar -> it.handle(ar.mapEmpty()) }) }
}
