/*
 * Lets a controller entity give up its hold on one projectile UUID.
 */
package nl.dorranor.toji.compat;

import java.util.UUID;

public interface CounterAnchorOwner { void toji$releaseAnchor(UUID anchorId); }
