package nl.dorranor.toji.boss;

/** Client-readable transformation state shared by the supernatural body and its vessel. */
public interface Vessel {
    /** Synchronized age, or a negative value when not transforming. */
    double vesselAge(float partialTick);

    default int vesselSkin() { return 0xB79173; }

    /**
     * Both curves return 0 while vesselAge is negative, because VesselTransformation treats
     * negative ages as not transforming.
     */
    default double vesselTattoos(float partialTick) {
        return VesselTransformation.tattoos(vesselAge(partialTick));
    }

    default double vesselArms(float partialTick) {
        return VesselTransformation.arms(vesselAge(partialTick));
    }
}
