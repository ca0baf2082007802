package unnamed;

import android.graphics.drawable.Animatable;

/**
 * Base interface for animatable images
 */
public interface AnimatableImage extends Animatable {



}
