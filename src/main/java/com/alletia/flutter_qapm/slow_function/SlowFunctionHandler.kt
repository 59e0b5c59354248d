/*
 * Declares an empty interface, so implementers need provide no methods.
 */
package com.alletia.flutter_qapm.slow_function

interface SlowFunctionHandler {

}
