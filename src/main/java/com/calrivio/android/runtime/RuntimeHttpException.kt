/*
 * IOException that carries the HTTP status of a failed request.
 */
package com.calrivio.android.runtime

import java.io.IOException

class RuntimeHttpException(
    val statusCode: Int,
    message: String,
) : IOException(message)
