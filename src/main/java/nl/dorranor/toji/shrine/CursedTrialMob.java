package nl.dorranor.toji.shrine;

/**
 * Marker for the mobs of the cursed shrine trials.
 */
public interface CursedTrialMob {

}
