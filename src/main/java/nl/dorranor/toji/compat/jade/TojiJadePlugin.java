package nl.dorranor.toji.compat.jade;

import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade plugin entry point, discovered through the {@code @WailaPlugin} annotation.
 */
@WailaPlugin
public final class TojiJadePlugin implements IWailaPlugin {
}
