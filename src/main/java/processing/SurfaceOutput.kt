package processing

import concurrent.FutureCompleter

/**
 * Slots for completers that resolver code stores for completing later.
 */
class SettableFutureHolder {
  var completer: FutureCompleter? = null
}

class SurfaceOutput {
  var closeCompleter: FutureCompleter? = null
}
