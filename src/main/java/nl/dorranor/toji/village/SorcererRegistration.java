/*
 * Supplies attribute sets to Forge's EntityAttributeCreationEvent on the mod bus for the
 * tojisurvival mod. Each entity type from TojiContent is paired with the builder from a class's
 * attributes() method, finished with m_22265_. The event fires during mod loading, so every type
 * listed here gets its attributes before any such entity is created.
 */
package nl.dorranor.toji.village;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.raids.ArchCurseUser;
import nl.dorranor.toji.raids.CurseUser;
import nl.dorranor.toji.raids.GreatCurse;
import nl.dorranor.toji.raids.SmallCurse;
import nl.dorranor.toji.shrine.CursedCaveSpider;
import nl.dorranor.toji.shrine.CursedPhantom;
import nl.dorranor.toji.shrine.CursedRavager;
import nl.dorranor.toji.shrine.CursedSpider;

@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SorcererRegistration {
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // LIZZY borrows SorcererHead's attributes, so changing SorcererHead.attributes() also
        // changes SORCERER_HEAD below.
        e.put(TojiContent.LIZZY.get(), SorcererHead.attributes().m_22265_());
        // BARMAID, INNKEEPER and GUILD_CLERK all share GuildClerk's attribute builder.
        e.put(TojiContent.BARMAID.get(), GuildClerk.attributes().m_22265_());
        e.put(TojiContent.INNKEEPER.get(), GuildClerk.attributes().m_22265_());
        e.put(TojiContent.GUILD_CLERK.get(), GuildClerk.attributes().m_22265_());
        // The healer variant uses the same Horserer attributes as HORSERER on the next line.
        e.put(TojiContent.HORSERER_HEALER.get(), Horserer.attributes().m_22265_());
        e.put(TojiContent.HORSERER.get(), Horserer.attributes().m_22265_());
        e.put(TojiContent.MEIDENLIFE_ENFORCER.get(), MeidenlifeEnforcer.attributes().m_22265_());
        e.put(TojiContent.CURSE_USER.get(), CurseUser.attributes().m_22265_());
        e.put(TojiContent.SMALL_CURSE.get(), SmallCurse.attributes().m_22265_());
        e.put(TojiContent.ARCH_CURSE_USER.get(), ArchCurseUser.attributes().m_22265_());
        e.put(TojiContent.GREAT_CURSE.get(), GreatCurse.attributes().m_22265_());
        e.put(TojiContent.CURSED_CAVE_SPIDER.get(), CursedCaveSpider.attributes().m_22265_());
        e.put(TojiContent.CURSED_SPIDER.get(), CursedSpider.attributes().m_22265_());
        e.put(TojiContent.CURSED_PHANTOM.get(), CursedPhantom.attributes().m_22265_());
        e.put(TojiContent.CURSED_RAVAGER.get(), CursedRavager.attributes().m_22265_());
        e.put(TojiContent.SCHOOL_SORCERER.get(), SchoolSorcerer.attributes().m_22265_());
        e.put(TojiContent.SCHOOL_SPECIALIST.get(), SchoolSpecialist.attributes().m_22265_());
        e.put(TojiContent.SORCERER_HEAD.get(), SorcererHead.attributes().m_22265_());
        e.put(TojiContent.SORCERER_DOG.get(), SorcererDog.attributes().m_22265_());
        e.put(TojiContent.JUJUTSU_SORCERER.get(), JujutsuSorcerer.attributes().m_22265_());
        // MEIDENLIFE_SORCERER takes the plain JujutsuSorcerer attributes; no builder of its own is
        // used.
        e.put(TojiContent.MEIDENLIFE_SORCERER.get(), JujutsuSorcerer.attributes().m_22265_());
        // The values 30, 0.3 and 0.8 match those SorcererHorse.initialize sets on the same three
        // attributes, so both places must change together.
        e.put(TojiContent.SORCERER_HORSE.get(), AbstractHorse.m_30627_()
                .m_22268_(Attributes.f_22276_, 30)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22288_, 0.8).m_22265_());
    }
}
