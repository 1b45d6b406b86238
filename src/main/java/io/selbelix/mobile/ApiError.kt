/*
 * An exception that carries a numeric code alongside its message.
 */
package io.selbelix.mobile

class ApiError(val code: Int, message: String) : Exception(message)
