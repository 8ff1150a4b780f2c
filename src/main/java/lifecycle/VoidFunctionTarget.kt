package lifecycle

/**
 * One-argument function contract whose result may be null or ignored.
 */
fun interface VoidFunctionTarget {
  fun apply(input: Any?): Any?
}
