/*
 * Contract for a one-argument transform over untyped values.
 */
package arch

fun interface ValueFunction {
  fun transform(input: Any?): Any?
}
