package io.fenteno.common

/**
 * Marks code that coverage reports leave out (generated-like declarations with no logic of their
 * own to test).
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.CONSTRUCTOR)
internal annotation class ExcludeGenerated
