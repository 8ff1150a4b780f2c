package preview

import io.flutter.view.TextureRegistry

/**
 * Callback adapter for a Flutter surface producer, chosen by kind and target.
 */
class SurfaceCallbackAdapter(val kind: Int, val target: Any) : TextureRegistry.SurfaceProducer.Callback
