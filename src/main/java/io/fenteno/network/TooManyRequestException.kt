package io.fenteno.network

import java.io.IOException

/**
 * Thrown by [NetworkLimitationInterceptor] when a restricted call is repeated too soon; as an
 * [IOException] it reaches the caller of the call like any other network failure.
 */
internal class TooManyRequestException(message: String) : IOException(message)
