/*
 * Draws a power panel at the right screen edge for players whose origin maps to a theme, as an
 * overlay above all others. Each frame `draw` picks a theme string from the client origin and
 * branch state and loads the texture named after it. It then layers the fill bar, an optional
 * charge marker, rim pips and technique seals, all cut from that one 256x256 texture at fixed u/v
 * offsets. The theme also chooses where each layer reads its numbers. COOLDOWN_MAX persists across
 * frames so a selected technique's cooldown wipe has a denominator.
 */
package nl.dorranor.toji.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.CursedTechnique;
import nl.dorranor.toji.abilities.girl.client.GirlDisplay;
import nl.dorranor.toji.abilities.meidenlife.client.MeidenDisplay;
import nl.dorranor.toji.infusion.client.InfusionHud;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.techniques.TechniqueCatalog;

/** Power HUD at the right screen edge: fill bar, rim charges and technique seals. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PowerHud {
    /**
     * Panel size and rim circle centre, measured from the panel's top-left; CX 106 lies past the
     * 60-pixel width, so only the circle's left arc falls on the panel.
     */
    static final int W = 60, H = 168, CX = 106, CY = 84, R = 92, RIM = 5;
    /**
     * Fill bar runs from row TOP to row BOTTOM (span 147); SEAL_X is the seal column offset.
     */
    static final int TOP=10, BOTTOM=157, SEAL_X=34;
    /**
     * Translucent dark ARGB colour painted pixel by pixel for the cooldown sweep.
     */
    private static final int WIPE=0xA80A060C;
    /**
     * Largest remaining cooldown seen per technique id since it last reached zero.
     */
    private static final Map<String,Integer> COOLDOWN_MAX = new HashMap<>();
    /**
     * Colour of the line over the selected seal while charging; a theme missing here falls back to
     * opaque white.
     */
    private static final Map<String,Integer> GLOW = Map.of("cursed_toji",0xFFFF8FB8,"heavenly",0xFFFFE08A,
            "gojo",0xFF9FE3FF,"heavenly_gojo",0xFFE2A8FF,"human",0xFFFFF1C4,"king_of_curses",0xFFFFB08A,
            "girl",0xFFFFC2E4,"evil_girl",0xFFFF7AC8,"meidenlife",0xFFFFF0F8,"jongenslife",0xFFA8FFF0);

    /**
     * The overlay lambda ignores the gui argument and forwards the rest to draw.
     */
    @SubscribeEvent public static void register(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("power_hud", (gui, g, partial, w, h) -> draw(g, partial, w, h));
    }

    /** HUD theme for the current origin and branch, or null when no HUD is shown. */
    public static String theme() {
        // No player means no HUD; each origin maps to its base theme, or to its branch theme while
        // SukunaClient reports the branch active, and BASE_HUMAN shows the human theme only when
        // the technique wheel is supported.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        byte o = OriginClientState.origin(); boolean branch = SukunaClient.active(o);
        return switch (o) {
            case OriginState.HEAVENLY -> branch ? "cursed_toji" : "heavenly";
            case OriginState.GOJO -> branch ? "heavenly_gojo" : "gojo";
            case OriginState.GIRL -> branch ? "evil_girl" : "girl";
            case OriginState.MEIDENLIFE -> branch ? "jongenslife" : "meidenlife";
            case OriginState.HUMAN -> branch ? "king_of_curses" : "human";
            case OriginState.BASE_HUMAN -> TechniqueClient.supported() ? "human" : null;
            default -> null;
        };
    }
    /**
     * Uses the same test as draw, so callers agree with what is shown.
     */
    public static boolean active() { return theme() != null; }

    private static void draw(GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player, with the GUI hidden, or in spectator mode.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;
        String theme = theme();
        if (theme == null) return;
        // Every theme string needs a matching png with the same layout, since all regions below
        // use fixed offsets.
        ResourceLocation tex = new ResourceLocation("tojisurvival",
                      "textures/gui/power_hud/" + theme + ".png");
        // Centres the panel vertically, raises it 10 pixels and keeps it at least 2 from the top:
        // h=240 gives 26, h=180 gives -4, clamped to 2.
        int px = w - W, py = Math.max(2, (h-H)/2 - 10), span = BOTTOM-TOP;
        CompoundTag s = TechniqueClient.state();
        boolean wheel = TechniqueClient.supported();
        RenderSystem.enableBlend();
        g.m_280163_(tex, px, py, 0,0, W,H, 256,256);
        // fill rises from the bar floor; origin 5 measures its energy against a fixed 500
        float fill; boolean alt;
        // Human fills as the selected technique's remaining cooldown runs down against a fixed
        // 1200 ticks (300 left gives 0.75); the default case divides energy by a capacity kept at
        // least 1 and uses the alternate strip below 20% or under disruption.
        switch (theme) { case "human" -> { var row = TechniqueClient.row(
                    TechniqueClient.selected());
                fill = 1f - Math.min(1f, Math.max(0, row.m_128451_("Cooldown") -
                        TechniqueClient.elapsed()) / 1200f); alt = false; }
            case "girl" -> { fill = 1f - Math.min(1f, GirlDisplay.shoutCooldown()/100f); alt = false; }
            case "heavenly" -> { fill = InfusionHud.value()/100f; alt = false; }
            default -> { int cap = OriginClientState.origin() == OriginState.MEIDENLIFE ? 500 :
                    Math.max(1, s.m_128451_("Capacity")); fill = s.m_128457_("Energy")/cap;
                alt = fill < 0.2f || mc.f_91074_.m_21023_(TojiContent.CE_DISRUPTION.get()); } }
        fill = Math.max(0, Math.min(1, fill));
        // Fill 0.5 gives ceil(157-73.5)=84, so rows 84 through 157 are copied; v equals the screen
        // row so the strip lines up with the frame.
        int fillTop = (int)Math.ceil(BOTTOM - fill*span);
        if (fill > 0 && fillTop <= BOTTOM) g.m_280163_(tex, px,py+fillTop,
                      alt ? 128 : 64,fillTop, W,BOTTOM-fillTop+1, 256,256);
        // charge progress marker drawn over the fill
        boolean charging = wheel && s.m_128471_("Charging");
        // Stored charge plus ticks since the state arrived plus the partial tick moves the marker
        // smoothly; ChargeMax is kept at least 1 and the fraction capped at 1.
        if (charging) { float f = Math.min(1f, (s.m_128451_("Charge") +
                    TechniqueClient.elapsed() + partial) /
                    Math.max(1, TechniqueClient.row(TechniqueClient.selected()).m_128451_("ChargeMax")));
            int gy = Math.round(BOTTOM - f*span);
            g.m_280163_(tex, px,py+gy, 192,gy, W,2, 256,256); }
        rim(g, tex, px, py, theme, partial);
        // Passing 0 tells seals to draw no glow line.
        seals(g, tex, px, py, theme, wheel, charging ? GLOW.getOrDefault(theme,0xFFFFFFFF) : 0);
        RenderSystem.disableBlend();
    }

    /** Charge pips placed along the curve of the rim. */
    private static void rim(GuiGraphics g, ResourceLocation tex, int px, int py, String theme,
                            float partial) {
        // One level in [0,1] per pip; for heavenly, max 3, charges 1 and refill 0.4 give [1, 0.4,
        // 0], and the king pip appears only when a catalog entry's path is king_reverse.
        ArrayList<Double> levels = new ArrayList<>();
        switch (theme) {
            case "heavenly","cursed_toji" -> { int max=ChargeDisplay.max(), charges=ChargeDisplay.charges();
                double refill=ChargeDisplay.recharge(partial);
                for(int i=0;i<max;i++) levels.add(i<charges?1.:i==charges?refill:0.); }
            case "gojo","heavenly_gojo" -> { var row=TechniqueClient.row("tojisurvival:gojo_infinity");
                levels.add(row.m_128471_("Enabled")?1.:0.); }
            case "king_of_curses" -> { if(TechniqueClient.entries().stream().anyMatch(e->
                        e.id().m_135815_().equals("king_reverse")))
                    levels.add(TechniqueClient.row("tojisurvival:king_reverse").m_128471_("Enabled")?1.:0.); }
            case "girl","evil_girl" -> levels.add(1. - Math.min(1., GirlDisplay.cooldown()/20.));
            case "meidenlife","jongenslife" -> levels.add(MeidenDisplay.flight() ? 1. : 0.);
            default -> {}
        }
        // Gap is at most 16 and shrinks so pips cover about 135 pixels: ten pips get 13.
        int n=levels.size(); if(n==0) return; int gap=Math.min(16,135/n);
        for(int i=0;i<n;i++){
            // Pips are centred on CY with the first one lowest; three pips at gap 16 sit at CY+16,
            // CY and CY-16.
            int yc=CY+Math.round(((n-1)/2f-i)*gap); double dy=yc-CY;
            double rr=89.5;
            // Places each pip on a circle of radius 89.5 around the rim centre: dy 0 gives x 17
            // and dy 16 gives about 18, so outer pips bend right.
            int xc=(int)Math.round(CX-Math.sqrt(Math.max(0,rr*rr-dy*dy)));
            // Offsets by 4 and 5 centre the 9x11 pip on its point.
            int sx=px+xc-4, sy=py+yc-5;
            g.m_280163_(tex,sx,sy,48,176,9,11,256,256);
            // Level 0.5 rounds to 6 rows, drawn bottom-up with v shifted so the bottoms of texture
            // and pip match.
            int fh=(int)Math.round(11*Math.max(0,Math.min(1,levels.get(i))));
            if(fh>0) g.m_280163_(tex,sx,sy+11-fh,60,187-fh,9,fh,256,256);
        }
    }

    /** Technique seals: selected seal large, cooldown wiped over its icon. */
    private static void seals(GuiGraphics g, ResourceLocation tex, int px, int py,
                              String theme, boolean wheel, int glow) {
        // Cooldown is a 0..1 fraction of the sweep.
        record Seal(String icon, boolean selected, float cooldown){}
        ArrayList<Seal> list=new ArrayList<>(); var mc=Minecraft.m_91087_();
        // The main-hand katana selects the katana seal, otherwise the spear; the shared infusion
        // cooldown out of 400 goes to the selected one, and the katana seal appears only once the
        // origin has evolved.
        if(theme.equals("heavenly")){
            boolean katana=mc.f_91074_.m_21205_().m_150930_(TojiContent.SPLIT_SOUL_KATANA.get());
            float cd=InfusionHud.cooldown()/400f;
            list.add(new Seal("inverted_spear",!katana,katana?0:cd));
            if(OriginClientState.evolved(OriginState.HEAVENLY))
                list.add(new Seal("split_soul_katana",katana,katana?cd:0)); }
        else if(theme.equals("girl")) { list.add(new Seal("girl_teleport",false,0));
            list.add(new Seal("girl_shout",true,GirlDisplay.shoutCooldown()/100f)); }
        else if(wheel){
            String selected=TechniqueClient.selected();
            // The row's Icon string overrides the catalog icon when non-empty; only the selected
            // seal computes a cooldown.
            for(var e:TechniqueClient.entries()){ String id=e.id().toString();
                var row=TechniqueClient.row(id); String icon=row.m_128461_("Icon").isEmpty()?
                        e.icon():row.m_128461_("Icon"); boolean sel=id.equals(selected);
                list.add(new Seal(icon,sel,sel?cooldown(e,row):0)); } }
        // Spacing caps at 32 and fits 124 pixels: five seals get 31, one seal gets 0.
        int n=list.size(), gap=n<=1?0:Math.min(32,124/(n-1));
        for(int i=0;i<n;i++){
            // Unlike the rim, the first seal is the highest; the -8 centres a 16-pixel seal.
            var seal=list.get(i); int x=px+SEAL_X, y=py+CY+Math.round((i-(n-1)/2f)*gap)-8;
            if(seal.selected()){
                // Selected: 24-pixel frame, 18-pixel icon, cooldown sweep, then a glow line just
                // above the frame.
                g.m_280163_(tex,x-4,y-4,0,176,24,24,256,256);
                PowerMenuTheme.icon(g,seal.icon(),x-1,y-1,18);
                wipe(g,x-1,y-1,Math.min(1,seal.cooldown()));
                if(glow!=0) g.m_280509_(x-3,y-6,x+19,y-5,glow); }
            else { g.m_280163_(tex,x,y,24,176,16,16,256,256); RenderSystem.setShaderColor(.62f,.55f,.55f,1);
                PowerMenuTheme.icon(g,seal.icon(),x+2,y+2,12);
                RenderSystem.setShaderColor(1,1,1,1); }
        }
    }

    /**
     * Remaining ticks are Cooldown minus elapsed; at zero the remembered maximum is cleared so the
     * next cooldown starts fresh.
     */
    private static float cooldown(TechniqueCatalog.Entry e, CompoundTag row) {
        int cd=Math.max(0,row.m_128451_("Cooldown")-TechniqueClient.elapsed()); String id=e.id().toString();
        if(cd<=0){COOLDOWN_MAX.remove(id);return 0;}
        // Only cursed techniques supply a full cooldown; otherwise the largest remaining value
        // seen is used, so with none known 200 left first shows 1.0 and later 100 left shows 0.5.
        int full=e.backend()==TechniqueCatalog.Backend.CURSED?
                      CursedTechnique.at(e.nativeId()).cooldown:0;
        return Math.min(1,(float)cd/Math.max(1,
                full=Math.max(full,COOLDOWN_MAX.merge(id,cd,Math::max)))); }
    // clockwise sweep from the top over an 18x18 icon
    private static void wipe(GuiGraphics g,int x,int y,float f){
        // Angle is measured clockwise from straight up through atan2(dx, -dy) around the centre
        // 8.5; f 0.25 shades the top-right quarter.
        if(f<=0)return;float c=8.5f,lim=360f*f;
        for(int yy=0;yy<18;yy++)for(int xx=0;xx<18;xx++){
            double a=(Math.toDegrees(Math.atan2(xx-c,-(yy-c)))+360)%360;
            if(a<lim)g.m_280509_(x+xx,y+yy,x+xx+1,y+yy+1,WIPE);}}

    private PowerHud() {}
}
