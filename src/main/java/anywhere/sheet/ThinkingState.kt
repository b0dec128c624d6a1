/*
 * Holds ViwThinking's cycle state: the pending reset job, an overlap guard, and Book's
 * one-cycle-only flag.
 */
package anywhere.sheet

import kotlinx.coroutines.Job

internal class ThinkingState {
  var job: Job? = null
  var busy = false
  var cleared = false
}
