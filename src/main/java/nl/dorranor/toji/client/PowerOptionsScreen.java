/*
 * Screen listing one toggle row per option of a power, scrolled within the band from y 42 down to
 * `bottom()`, with help text and a back button beneath. Clicking a row flips the option on the
 * local player, relabels the row and sends the new value to the server by option ordinal. `apply`
 * sets a whole option mask from outside and rebuilds the open screen so labels match. Scrolling
 * only moves rows; `position` hides any row not fully inside the band.
 */
package nl.dorranor.toji.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.network.PowerOptionPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.origins.PowerRegistry;

public final class PowerOptionsScreen extends Screen {
    private final Screen parent; private final byte power;
    /**
     * Scroll is a pixel offset into the rows; rows holds only the option buttons, not back.
     */
    private int scroll; private final List<Button> rows = new ArrayList<>();

    public PowerOptionsScreen(Screen parent, byte power) {
        super(Component.m_237110_("options.tojisurvival.title", Component.m_237115_(PowerRegistry.get(power).shortKey())));
        this.parent = parent; this.power = power;
    }
    /** Applies an option mask to the local player and rebuilds an open options screen. */
    public static void apply(int mask) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) PowerOptions.apply(mc.f_91074_, mask);
        // Rebuilding runs init again, refreshing every label from the new mask.
        if (mc.f_91080_ instanceof PowerOptionsScreen s) s.m_232761_();
    }

    private final class OptionButton extends Button {
        private final PowerOptions.Option option;
        /**
         * Flips the value by inverting the current state, sets it locally, relabels, and sends the
         * ordinal, so Option order must match on both sides.
         */
        OptionButton(int x,int y,int w,PowerOptions.Option option){super(x,y,w,20,
                label(option),b->{var p=Minecraft.m_91087_().f_91074_;if(p!=null){boolean v=
                !PowerOptions.onlyEnemies(p,option);PowerOptions.set(p,option,v);
                b.m_93666_(label(option));TojiNetwork.CHANNEL.sendToServer(new
                PowerOptionPacket(option.ordinal(),v));}},f_252438_);this.option=option;}
        @Override protected void m_87963_(GuiGraphics g,int mx,int my,float pt){
            // With no player the row draws in the enabled colours.
            var p=Minecraft.m_91087_().f_91074_;boolean on=p==null||PowerOptions.onlyEnemies(p,option);
            // green edge while limited to enemies, red otherwise
            int edge=on?0xFF8ACD83:0xFFE08D9A;int off=on?0xFF293E31:0xFF442C34, hot=m_198029_()?0xFFE9EDD9:edge;
            g.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,off);
            g.m_280509_(m_252754_(),m_252907_(),m_252754_()+3,m_252907_()+f_93619_,edge);
            g.m_280509_(m_252754_()+3,m_252907_(),m_252754_()+f_93618_,m_252907_()+1,hot);
            g.m_280653_(f_96547_,m_6035_(),m_252754_()+f_93618_/2,m_252907_()+6,on?0xFFD8F2D5:0xFFFFD9E1); }
    }

    private Component label(PowerOptions.Option option) {
        // Shows "False" only when a player exists and the option is not limited to enemies;
        // only_enemies options insert the technique's name, the rest take just the value.
        var p=Minecraft.m_91087_().f_91074_;var value=Component.m_237113_(p!=null&&!PowerOptions.onlyEnemies(p,option)?"False":"True");
        String key=switch(option){case PVP->"pvp";case TOJI_ENEMIES,GOJO_ENEMIES,GIRL_ENEMIES,MEIDEN_ENEMIES,HUMAN_ENEMIES->
                "all_enemies";case CURSED_BLOCKS->"cursed_blocks";case BLOCKS->"blocks";case BLUE_BLOCKS->"blue_blocks";
                case RED_BLOCKS->"red_blocks";case GIRL_BLOCKS->"girl_blocks";case GRAPPLE_SLASH->"grapple_slash";
                default->"only_enemies";};
        return key.equals("only_enemies")?Component.m_237110_("options.tojisurvival."+key,
                Component.m_237115_("ability.tojisurvival."+option.technique),value):
                Component.m_237110_("options.tojisurvival."+key,value); }

    /**
     * The list ends after its last row but no lower than 80 pixels above the screen bottom.
     */
    private int bottom(){return Math.min(f_96544_-80,42+rows.size()*21);}
    /**
     * Ten rows on a 240-high screen: bottom is 160 and the maximum is 210-118=92.
     */
    private int maximum(){return Math.max(0,rows.size()*21-(bottom()-42));}
    private void position(){scroll=Math.min(scroll,maximum());for(int i=0;i<rows.size();i++){Button b=rows.get(i);
        // A row shows only when all 20 of its pixels fit inside the band.
        b.m_253211_(42+i*21-scroll);b.f_93624_=b.m_252907_()>=42&&b.m_252907_()+20<=bottom();}}

    /**
     * Rows are cleared first because rebuilding calls init again.
     */
    @Override protected void m_7856_(){ rows.clear(); int w=Math.min(420,f_96543_-32),x=(f_96543_-w)/2;
        for(var option:PowerOptions.forPower(power)) rows.add(m_142416_(new OptionButton(x,42,w,option)));
        position();
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),b->m_7379_()).m_252987_(f_96543_/2-60,
                f_96544_-30,120,20).m_253136_());
    }
    /**
     * Each wheel notch moves 21 pixels, one row, clamped to [0, maximum].
     */
    @Override public boolean m_6050_(double x,double y,double s){scroll=Math.max(0,Math.min(maximum(),
            scroll-(int)(s*21)));position();return true;}
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){ PowerMenuTheme.background(g,f_96543_,f_96544_);
        g.m_280653_(f_96547_,f_96539_,f_96543_/2,20,PowerMenuTheme.ACCENT);
        int w=Math.min(420,f_96543_-32),x=(f_96543_-w)/2, y=rows.isEmpty()?65:bottom()+6;
        // BASE_HUMAN shows only the skill-tree description; every other key gets the PvP warning
        // appended.
        String key=power==OriginState.BASE_HUMAN?
                "skilltree.tojisurvival.root.description":rows.isEmpty()? "options.tojisurvival.human" :
                power==OriginState.GOJO?"options.tojisurvival.gojo_help":
                power==OriginState.MEIDENLIFE?"options.tojisurvival.meiden_help":
                "options.tojisurvival.help";
        var lines=f_96547_.m_92923_(power==OriginState.BASE_HUMAN?Component.m_237115_(key):
                Component.m_237115_(key).m_130946_(" ").m_7220_(Component.m_237115_("options.tojisurvival.pvp_warning")),w);
        // Stops before lines reach the back button area.
        for(var line:lines){ if(y+9>f_96544_-34)break; g.m_280649_(f_96547_,line,x,y,PowerMenuTheme.MUTED,false); y+=11;}
        // Thumb height is span squared over content: 118 and 210 give 66, with its top moving in
        // proportion to scroll.
        if(maximum()>0){ int span=bottom()-42,thumb=Math.max(12,span*span/(rows.size()*21)),top=42+(span-thumb)*scroll/maximum();
            g.m_280509_(x+w+3,42,x+w+5,bottom(),0xFF303A30); g.m_280509_(x+w+3,top,x+w+5,top+thumb,0xFF91AA73); }
        super.m_88315_(g,mx,my,pt); }
    /**
     * Returns to the screen that opened this one.
     */
    @Override public void m_7379_(){Minecraft.m_91087_().m_91152_(parent);}
    @Override public boolean m_7043_(){return true;}
}
