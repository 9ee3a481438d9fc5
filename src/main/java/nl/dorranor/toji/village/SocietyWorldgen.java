/*
 * Declares the mod's structure types and structure piece types in two Forge DeferredRegisters
 * under the tojisurvival namespace, covering the settlement, the cursed shrine and the cursed
 * temple with their pieces. register has to be called with the mod event bus during setup; until
 * those registrations have run, none of the RegistryObject fields can be resolved.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import nl.dorranor.toji.shrine.CursedShrineStructure;
import nl.dorranor.toji.shrine.ShrinePiece;
import nl.dorranor.toji.shrine.ShrineSurfacePiece;
import nl.dorranor.toji.temple.CursedTempleStructure;
import nl.dorranor.toji.temple.TemplePiece;

public final class SocietyWorldgen {
    /**
     * TYPES receives the three structure types and PIECES the six piece types; both are only
     * declared here and get filled once register attaches them to a bus.
     */
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.f_256938_, "tojisurvival");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "tojisurvival");

    public static final RegistryObject<StructureType<SocietyStructure>> SOCIETY =
            TYPES.register("jujutsu_society", () -> () -> SocietyStructure.CODEC);
    public static final RegistryObject<StructurePieceType> BUILDING =
            PIECES.register("society_building", () -> (StructurePieceType.StructureTemplateType) SocietyBuildingPiece::new);
    public static final RegistryObject<StructurePieceType> ROAD =
            PIECES.register("society_roads", () -> (StructurePieceType.ContextlessType) SocietyRoadPiece::new);
    public static final RegistryObject<StructureType<CursedShrineStructure>> CURSED_SHRINE =
            TYPES.register("cursed_shrine", () -> () -> CursedShrineStructure.CODEC);
    public static final RegistryObject<StructurePieceType> SHRINE_PIECE =
            PIECES.register("cursed_shrine_vault", () -> (StructurePieceType.StructureTemplateType) ShrinePiece::new);
    public static final RegistryObject<StructurePieceType> SHRINE_CLUE =
            PIECES.register("cursed_shrine_surface", () -> (StructurePieceType.ContextlessType) ShrineSurfacePiece::new);
    public static final RegistryObject<StructurePieceType> GROVE =
            PIECES.register("society_grove", () -> (StructurePieceType.ContextlessType) SocietyGrovePiece::new);
    public static final RegistryObject<StructureType<CursedTempleStructure>> CURSED_TEMPLE =
            TYPES.register("cursed_temple", () -> () -> CursedTempleStructure.CODEC);
    public static final RegistryObject<StructurePieceType> TEMPLE_PIECE =
            PIECES.register("cursed_temple", () -> (StructurePieceType.StructureTemplateType) TemplePiece::new);

    /**
     * Both registers must be attached here for any of the fields above to resolve.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
    }

    private SocietyWorldgen() {}
}
