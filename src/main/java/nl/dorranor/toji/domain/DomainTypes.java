/*
 * Decides whether a technique id names a domain expansion by looking it up in the technique
 * registry and testing membership in the EXPANSIONS tag; BLOCKS is a block tag in the same
 * namespace.
 */
package nl.dorranor.toji.domain;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.IForgeRegistry;

import nl.dorranor.toji.combat.CeTechniques;

/** Tag keys for domain expansion techniques and domain blocks. */
public final class DomainTypes {
    public static final TagKey<CeTechniques.Technique> EXPANSIONS=TagKey.m_203882_(CeTechniques.KEY,new ResourceLocation("tojisurvival","domain_expansions"));
    public static final TagKey<Block> BLOCKS=TagKey.m_203882_(Registries.f_256747_,new ResourceLocation("tojisurvival","domain_blocks"));
    /**
     * Returns false for an unknown id or when the registry offers no tags, so a technique only
     * counts when it is tagged.
     */
    public static boolean registered(ResourceLocation technique){IForgeRegistry<CeTechniques.Technique> registry=CeTechniques.REGISTRY.get();CeTechniques.Technique type=registry.getValue(technique);return type!=null&&registry.tags()!=null&&registry.tags().getTag(EXPANSIONS).contains(type);}
    private DomainTypes(){}
}
