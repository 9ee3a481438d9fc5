/*
 * Keeps a guild desk NPC fixed at one saved spot, lists it as a service anchor, turns it toward
 * its hall's entrance and opens the guild service when a player interacts with it. The desk is set
 * by relocateDesk, or on the first server-side tick from the current position, and is reapplied
 * before and after the parent tick. relocateDesk clears the anchor flag and the entrance so the
 * tick and entranceLook rebuild them for the new hall. The desk, yaw, entrance and the block
 * passed to m_21446_ are written to and read from the save tag. FACE is a synced byte holding a
 * FaceExpression ordinal.
 */
package nl.dorranor.toji.guild;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.village.NpcAttention;
import nl.dorranor.toji.village.SocietyBuildingPiece;
import nl.dorranor.toji.village.SocietyStructure;
import nl.dorranor.toji.village.VillageStructureLookup;

/**
 * The guild's Front Desk clerk: pinned to its desk, invulnerable, unpushable and
 * persistent. A player interacting with it opens the guild service.
 */
public class GuildClerk extends PathfinderMob implements FaceExpression.Holder {
    /**
     * Synced byte holding the ordinal of the current FaceExpression; m_8097_ defines it with 0 as
     * its starting value.
     */
    private static final EntityDataAccessor<Byte> FACE =
        SynchedEntityData.m_135353_(GuildClerk.class, EntityDataSerializers.f_135027_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(FACE, (byte) 0);
    }

    @Override
    public FaceExpression faceExpression() {
        // Decodes the stored byte through FaceExpression.of; the setter below writes
        // face.ordinal() cast to a byte.
        return FaceExpression.of(f_19804_.m_135370_(FACE));
    }

    @Override
    public void faceExpression(FaceExpression face) {
        f_19804_.m_135381_(FACE, (byte) face.ordinal());
    }

    /** The fixed position this clerk is pinned to. */
    private Vec3 desk;
    /** Whether this clerk is registered in the {@link ServiceAnchors} index. */
    private boolean deskRegistered;
    /** The building entrance this clerk faces toward when idle; null until resolved. */
    private BlockPos entrance;
    /** Yaw saved once, used when no entrance is known. */
    private float deskYaw;
    /**
     * Set once deskYaw holds a real value, from relocateDesk or the first entranceLook, and saved
     * with the yaw so a reload keeps the same fallback facing.
     */
    private boolean yawSaved;

    /**
     * Moves this clerk to a new desk. Its service anchor is dropped and
     * registered again on the next tick.
     */
    public void relocateDesk(Vec3 at, float yaw) {
        // Drops the old anchor entry, keyed by m_20148_(), before moving; clearing deskRegistered
        // then makes the next tick call remember at the new spot.
        if (m_9236_() instanceof ServerLevel sl) ServiceAnchors.get(sl).forget(m_20148_());
        desk = at;
        deskRegistered = false;
        entrance = null;     // resolved again for the new hall
        deskYaw = yaw;
        yawSaved = true;
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        // Passes the new block with 2, the same pair that m_8107_ and the load path pass.
        m_21446_(m_20183_(), 2);
    }

    @Override
    public void m_8119_() {
        // Pin the position before and after the regular tick.
        if (desk == null && !m_9236_().f_46443_) desk = m_20182_();
        m_20242_(true);
        m_20331_(true);
        if (desk != null) {
            m_6034_(desk.f_82479_, desk.f_82480_, desk.f_82481_);
            m_20256_(Vec3.f_82478_);
        }
        // Because position and velocity are forced on both sides of this call, any shift the
        // parent step makes is undone within the same tick.
        super.m_8119_();
        if (desk != null) {
            m_6034_(desk.f_82479_, desk.f_82480_, desk.f_82481_);
            m_20256_(Vec3.f_82478_);
        }
        // Registers once per desk while m_6084_() holds; deskRegistered is never saved, so after a
        // reload or relocateDesk the clerk registers again.
        if (!deskRegistered && m_9236_() instanceof ServerLevel sl && m_6084_()) {
            ServiceAnchors.get(sl).remember(this);  // the Front Desk is a service anchor
            deskRegistered = true;
        }
        FaceExpressions.tick(this);
    }

    @Override public boolean m_6469_(DamageSource s, float a) {
        return false;
    }

    @Override public void m_6074_() {}

    @Override public void m_6478_(MoverType type, Vec3 movement) {
        // Movement is ignored once a desk exists; before the first server tick sets one, normal
        // movement still applies.
        if (desk == null) {
            super.m_6478_(type, movement);
        }
    }

    @Override public void m_147240_(double strength, double x, double z) {}

    @Override public boolean m_6094_() { return false; }

    @Override public void m_7334_(Entity other) {}

    @Override public boolean m_6063_() { return false; }

    public GuildClerk(EntityType<? extends GuildClerk> type, Level level) {
        super(type, level);
        // The same flags are set here and in every tick, so they hold before the first tick runs.
        m_21530_();
        m_20331_(true);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 40.0)
            .m_22268_(Attributes.f_22284_, 6.0)
            .m_22268_(Attributes.f_22279_, 0.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void m_8099_() {
        // Only the Innkeeper looks around on its own.
        if (this instanceof Innkeeper) {
            // The player-watching goal at priority 1 ranks above random glances at priority 2,
            // with an 8-block range.
            f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
            f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
        }
    }

    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // Only a server-side player opens the service; on the client this method just returns
            // the result for the client-side flag.
            GuildService.open(this, sp, 0, "");
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override public void m_8107_() {
        super.m_8107_();
        m_21573_().m_26573_();                       // bolted to the desk
        // On the server, the current block is handed back to m_21446_ with 2 whenever m_21536_()
        // reports false.
        if (!m_9236_().f_46443_ && !m_21536_()) m_21446_(m_20183_(), 2);
        // The Innkeeper relies on the look goals from m_8099_ instead of this entrance logic.
        if (!m_9236_().f_46443_ && !(this instanceof Innkeeper)) {
            entranceLook();
        }
    }

    /**
     * Faces the entrance of the guild hall this clerk stands in, or the saved
     * desk yaw when no entrance is known. A nearby player outside that view
     * is looked at instead.
     */
    private void entranceLook() {
        // Captures the current yaw on the first call only, giving a fallback facing for clerks
        // never relocated.
        if (!yawSaved) { deskYaw = m_146908_(); yawSaved = true; }
        // While unresolved, the structure search runs only when f_19797_ % 40 == 1, e.g. at values
        // 1, 41 and 81; once an entrance is found it stops until relocateDesk clears it.
        if (entrance == null && f_19797_ % 40 == 1) {
            for (StructureStart start : VillageStructureLookup.availableStarts(
                        (ServerLevel) m_9236_(), m_20183_(),
                        s -> s instanceof SocietyStructure)) {
                for (StructurePiece piece : start.m_73602_()) {
                    if (!(piece instanceof SocietyBuildingPiece sbp)) continue;
                    // A piece counts as a guild building when its template path ends in
                    // /adventurers_guild or GuildHall.template accepts its id; its m_73547_() must
                    // also contain m_20183_().
                    boolean adventurersGuild = sbp.templateId().m_135815_().endsWith("/adventurers_guild")
                        || GuildHall.template(sbp.templateId());
                    if (!adventurersGuild || !sbp.m_73547_().m_71051_(m_20183_())) continue;
                    // Guild hall templates declare their entrance; older guild buildings use a fixed offset.
                    BlockPos local = GuildHall.template(sbp.templateId())
                        ? GuildHall.ENTRANCE.m_7918_(0, sbp.groundOffset(), 0)
                        : new BlockPos(0, sbp.groundOffset() + 1, 10);
                    // Transforms the local offset with the piece's rotation and adds the template
                    // origin; the loop has no break, so a later matching piece overwrites an
                    // earlier result.
                    entrance = StructureTemplate
                        .m_74563_(new StructurePlaceSettings().m_74379_(sbp.rotation()), local)
                        .m_121955_(sbp.templateOrigin());
                }
            }
        }
        // While NpcAttention reports focus, the method leaves facing to that focus and does
        // nothing more.
        if (NpcAttention.focused(this)) return;
        // Without an entrance, the target is a point 6 units from m_146892_() along the direction
        // built from pitch 0 and deskYaw.
        Vec3 toward = entrance != null
            ? Vec3.m_82512_(entrance)
            : m_146892_().m_82549_(Vec3.m_82498_(0.0F, deskYaw).m_82490_(6.0));
        // Only a player within 4 blocks for whom m_6084_() is true and m_5833_() is false can draw
        // the look.
        Player occupant = m_9236_().m_45930_(this, 4.0);
        if (occupant != null && occupant.m_6084_() && !occupant.m_5833_()) {
            // Both directions have their y component zeroed by the (1, 0, 1) scale before
            // comparing; when their m_82526_ score falls under 0.5, the nearby player is faced
            // instead of the default target.
            Vec3 in = toward.m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            Vec3 there = occupant.m_20182_().m_82546_(m_20182_())
                .m_82542_(1.0, 0.0, 1.0).m_82541_();
            if (in.m_82526_(there) < 0.5) toward = occupant.m_146892_();
        }
        NpcAttention.face(this, toward);
    }

    @Override public boolean m_6785_(double d) { return false; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (desk != null) {
            tag.m_128347_("DeskX", desk.f_82479_);
            tag.m_128347_("DeskY", desk.f_82480_);
            tag.m_128347_("DeskZ", desk.f_82481_);
        }
        // The block last handed to m_21446_ is stored as a packed long and handed back with 2 on
        // load.
        if (m_21536_()) tag.m_128356_("GuildDesk", m_21534_().m_121878_());
        // Facing and its flag are always written, so a reload restores the exact fallback; the
        // entrance is written only once resolved.
        tag.m_128350_("DeskFacing", deskYaw);
        tag.m_128379_("DeskFacingSaved", yawSaved);
        if (entrance != null) tag.m_128356_("DeskEntrance", entrance.m_121878_());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        deskYaw = tag.m_128457_("DeskFacing");
        yawSaved = tag.m_128471_("DeskFacingSaved");
        entrance = tag.m_128441_("DeskEntrance")
            ? BlockPos.m_122022_(tag.m_128454_("DeskEntrance")) : null;
        // The desk is restored only when DeskX exists; otherwise it stays null and the next server
        // tick adopts the loaded position.
        if (tag.m_128441_("DeskX")) desk = new Vec3(tag.m_128459_("DeskX"), tag.m_128459_("DeskY"), tag.m_128459_("DeskZ"));
        if (tag.m_128441_("GuildDesk")) m_21446_(BlockPos.m_122022_(tag.m_128454_("GuildDesk")), 2);
    }
}
