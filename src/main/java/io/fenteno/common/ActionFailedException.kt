package io.fenteno.common

/**
 * Exception thrown when an action fails
 */
internal class ActionFailedException(reason: String) : Exception(reason)
