/*
 * Shows a town's quest journal as a two-page book, built from the tag passed in. Three fields pick
 * what is listed: completed chooses the "Active" or "Completed" list, category filters by quest
 * type, and spread picks which pair of pages is visible. Init builds the layout and every widget,
 * and each button changes those fields and then calls m_232761_ to rebuild the widgets, which runs
 * init again. Render reads the same layout and fields to draw the header, the town progress, the
 * quest rows and their tooltips. The filtered list is rebuilt on each entries() call and is never
 * stored.
 */
package nl.dorranor.toji.guild.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestLogScreen extends Screen {
    private static final ResourceLocation BOOK = new ResourceLocation("tojisurvival", "textures/gui/quest_book.png");
    private final CompoundTag data;
    private final QuestIcons icons = new QuestIcons();
    private boolean completed;
    /**
     * 0 for ordinary quests, 1 for "personal" and 2 for "legendary", matching the mapping in
     * entries().
     */
    private int category;
    /**
     * Zero-based index of the visible page pair; each spread holds rows()*2 quests, filling the
     * left page first.
     */
    private int spread;
    /**
     * Set in init and read by render and spreadCount, so both depend on init having run.
     */
    private JournalLayout layout;

    public QuestLogScreen(CompoundTag data) {
        super(Component.m_237113_(data.m_128461_("Town")));
        this.data = data.m_6426_();
    }

    /**
     * Any "Category" value other than "legendary" or "personal", including an empty one, counts as
     * category 0.
     */
    private ListTag entries() {
        ListTag result = new ListTag();
        for (Tag raw : data.m_128437_(completed ? "Completed" : "Active", Tag.TAG_COMPOUND)) {
            CompoundTag quest = (CompoundTag) raw;
            String value = quest.m_128461_("Category");
            int current = value.equals("legendary") ? 2 : value.equals("personal") ? 1 : 0;
            if (current == category) result.add(quest);
        }
        return result;
    }

    private int spreadCount() {
        // Ceiling division by quests per spread, never below 1. With 2 rows per page and 5
        // entries, (5 + 3) / 4 = 2 spreads; with no entries the result is still 1.
        return Math.max(1, (entries().size() + layout.rows() * 2 - 1) / (layout.rows() * 2));
    }

    @Override protected void m_7856_() {
        layout = JournalLayout.create(f_96543_, f_96544_);
        // Keeps spread within [0, spreadCount()-1] after a resize changes rows or the list
        // shrinks.
        spread = Math.max(0, Math.min(spread, spreadCount() - 1));
        JournalLayout.Page left = layout.left();
        JournalLayout.Page right = layout.right();

        // Two status buttons split the width with a 3-pixel gap, while the three tabs use thirds
        // with a 24-pixel minimum. The last tab takes whatever width remains, so the row ends at
        // the page edge.
        int categoryW = Math.max(1, (left.width() - 3) / 2);
        int thirdW = Math.max(24, (left.width() - 4) / 3);
        m_142416_(new PaperButton(left.x(), left.y() - 2, thirdW, 14, "Quests", category == 0,
                button -> { category = 0; spread = 0; m_232761_(); }));
        var personalButton = m_142416_(new PaperButton(left.x() + thirdW + 2, left.y() - 2, thirdW, 14,
                "Personal", category == 1,
                button -> { category = 1; spread = 0; m_232761_(); }));
        personalButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Personal requests of the guild staff")));
        var legendaryButton = m_142416_(new PaperButton(left.x() + thirdW * 2 + 4, left.y() - 2,
                left.width() - thirdW * 2 - 4, 14, "Legendary", category == 2, button -> { category = 2; spread = 0; m_232761_(); }));
        legendaryButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Legendary Quests")));
        m_142416_(new PaperButton(left.x(), left.y() + 28, categoryW, 17, "Active", !completed,
                button -> { completed = false; spread = 0; m_232761_(); }));
        m_142416_(new PaperButton(left.x() + categoryW + 3, left.y() + 28, categoryW, 17, "Completed", completed,
                button -> { completed = true; spread = 0; m_232761_(); }));
        var previous = m_142416_(new PaperButton(left.x(), layout.footerY(), 19, 16, "<", false,
                button -> { spread--; m_232761_(); }));
        // Previous is enabled only past the first spread, and next only before the last.
        previous.f_93623_ = spread > 0;
        var next = m_142416_(new PaperButton(right.x(), layout.footerY(), 19, 16, ">", false,
                button -> { spread++; m_232761_(); }));
        next.f_93623_ = spread + 1 < spreadCount();
        m_142416_(new PaperButton(right.right() - 37, layout.footerY(), 37, 16, "Close", false,
                button -> m_7379_()));

        // Pin buttons are added only for active quests.
        if (completed) return;
        for (int index = 0; index < layout.rows() * 2; index++) {
            // index runs across both pages. With 3 rows and spread 1, index 4 maps to quest 10,
            // page 4/3 = 1 and row 4%3 = 1.
            int sourceIndex = spread * layout.rows() * 2 + index;
            // Stopping here is enough, since every later index lies further past the end.
            if (sourceIndex >= entries().size()) break;
            CompoundTag quest = entries().m_128728_(sourceIndex);
            // Quests without a "PinId" get no star button.
            if (quest.m_128461_("PinId").isEmpty()) continue;
            JournalLayout.Page page = layout.page(index / layout.rows());
            int pinY = layout.contentY() + index % layout.rows() * layout.rowHeight();
            m_142416_(new JournalPin(page.right() - 17, pinY, quest));
        }
    }

    /**
     * Returning false keeps the game running while the journal is open.
     */
    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        // The whole 1536 by 1024 texture is scaled into the layout rectangle.
        g.m_280411_(BOOK, layout.x(), layout.y(), layout.width(), layout.height(), 0.0F, 0.0F, 1536, 1024, 1536, 1024);

        JournalLayout.Page left = layout.left();
        JournalLayout.Page right = layout.right();
        // Clipped to the band above contentY, so the town name, truncated to the page width,
        // cannot spill into the rows.
        g.m_280588_(left.x(), left.y(), left.right(), layout.contentY() - 1);
        g.m_280137_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), left.width()),
                left.x() + left.width() / 2, left.y() + 14, 0xFF786348);
        g.m_280618_();

        g.m_280588_(right.x(), right.y(), right.right(), layout.contentY() - 1);
        g.m_280137_(f_96547_, "TOWN RECORD", right.x() + right.width() / 2, right.y() + 1, 0xFF315452);
        TownProgress.draw(g, f_96547_, right.x() + 1, right.y() + 15, right.width() - 2, data.m_128451_("Level"),
                data.m_128451_("XP"), data.m_128451_("PrevXP"), data.m_128451_("NextXP"));
        g.m_280137_(f_96547_, completed ? "Completed adventures" : "Star a quest to track it",
                right.x() + right.width() / 2, right.y() + 34, 0xFF786348);
        g.m_280618_();

        // A hovered reward stack's item tooltip takes precedence over the row's text tooltip.
        Component tooltip = null;
        ItemStack rewardTooltip = ItemStack.f_41583_;
        ListTag entries = entries();
        for (int pageIndex = 0; pageIndex < 2; pageIndex++) {
            JournalLayout.Page page = layout.page(pageIndex);
            g.m_280588_(page.x(), layout.contentY(), page.right(), layout.footerY() - 3);
            for (int row = 0; row < layout.rows(); row++) {
                // The same index scheme as the pin loop, so each pin lines up with its row.
                int dataIndex = spread * layout.rows() * 2 + pageIndex * layout.rows() + row;
                if (dataIndex >= entries.size()) break;
                CompoundTag quest = entries.m_128728_(dataIndex);
                int x = page.x();
                int y = layout.contentY() + row * layout.rowHeight();
                icons.draw(g, quest, x, y + 1, 0);

                int textX = x + 23;
                // The title leaves about 19 extra pixels on the right for the pin button, while
                // the body text uses the full width beside the icon.
                int titleWidth = Math.max(12, page.width() - 43);
                int bodyWidth = Math.max(12, page.width() - 24);
                List<FormattedCharSequence> wrapped = f_96547_.m_92923_(Component.m_237113_(quest.m_128461_("Title")), titleWidth);
                // A second title line is allowed only in rows at least 50 pixels high.
                int titleLines = Math.min(layout.rowHeight() >= 50 ? 2 : 1, wrapped.size());
                for (int line = 0; line < titleLines; line++)
                    g.m_280649_(f_96547_, wrapped.get(line), textX, y + 2 + line * 9,
                            quest.m_128471_("Ready") ? 0xFF356246 : 0xFF58412D, false);

                ListTag rewards = quest.m_128437_("Rewards", Tag.TAG_COMPOUND);
                int rewardHeight = rewards.isEmpty() ? 0 : 19;
                int descY = y + 3 + titleLines * 9;
                List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(quest.m_128461_("Detail")), bodyWidth);
                // Lines that fit below the title, less a 7-pixel margin and the reward strip,
                // capped at 3 and floored at 0. A 50-pixel row with a one-line title and rewards
                // gives (50 - 12 - 7 - 19) / 9 = 1 line.
                int maxLines = Math.max(0, Math.min(3, (layout.rowHeight() - (descY - y) - 7 - rewardHeight) / 9));
                for (int i = 0; i < Math.min(maxLines, lines.size()); i++)
                    g.m_280649_(f_96547_, lines.get(i), textX, descY + i * 9, 0xFF756550, false);

                if (!rewards.isEmpty() && layout.rowHeight() >= 35) {
                    int rewardCols = Math.max(1, (page.width() - 24) / 18);
                    // When rewards overflow, one column is given up for the "+N" count. With 5
                    // columns and 7 rewards, 4 icons are drawn followed by "+3".
                    int shown = rewards.size() > rewardCols ? Math.max(0, rewardCols - 1) : rewards.size();
                    int rewardY = y + layout.rowHeight() - 22;
                    for (int i = 0; i < shown; i++) {
                        ItemStack reward = rewardStack(rewards.m_128728_(i));
                        // An unresolvable reward keeps its slot, so the icons that follow stay in
                        // the same columns.
                        if (reward.m_41619_()) continue;
                        int rewardX = textX + i * 18;
                        g.m_280480_(reward, rewardX, rewardY);
                        g.m_280370_(f_96547_, reward, rewardX, rewardY);
                        if (mx >= rewardX && mx < rewardX + 16 && my >= rewardY && my < rewardY + 18) rewardTooltip = reward;
                    }
                    if (rewards.size() > shown)
                        g.m_280056_(f_96547_, "+" + (rewards.size() - shown), textX + shown * 18, rewardY + 8, 0xFF756550, false);
                }

                g.m_280509_(x + 23, y + layout.rowHeight() - 4, page.right(), y + layout.rowHeight() - 3, 0x387E6748);
                // The rightmost 18 pixels are left out so the pin button's own tooltip shows
                // there. The text lists title, detail, steps marked done or open, target
                // coordinates and dimension, how-to and reward notes, then each reward.
                if (mx >= x && mx < page.right() - 18 && my >= y && my < y + layout.rowHeight()) {
                    StringBuilder hover = new StringBuilder(quest.m_128461_("Title") + "\n" + quest.m_128461_("Detail"));
                    for (Tag stepTag : quest.m_128437_("Steps", Tag.TAG_COMPOUND)) {
                        CompoundTag step = (CompoundTag) stepTag;
                        hover.append("\n").append(step.m_128471_("Done") ? "✔ " : "• ").append(step.m_128461_("Text"));
                    }
                    if (quest.m_128441_("Target")) {
                        CompoundTag target = quest.m_128469_("Target");
                        hover.append("\n⌖ ").append(target.m_128461_("Label")).append(": ")
                                .append(target.m_128451_("X")).append(", ").append(target.m_128451_("Z"));
                    }
                    if (quest.m_128441_("Target")) {
                        CompoundTag target = quest.m_128469_("Target");
                        hover.append("\nDimension: ").append(target.m_128461_("Dim"));
                    }
                    if (!quest.m_128461_("How").isEmpty()) hover.append("\n").append(quest.m_128461_("How"));
                    if (!quest.m_128461_("RewardNote").isEmpty()) hover.append("\n").append(quest.m_128461_("RewardNote"));
                    for (Tag rewardTag : quest.m_128437_("Rewards", Tag.TAG_COMPOUND)) {
                        ItemStack reward = rewardStack((CompoundTag) rewardTag);
                        if (!reward.m_41619_()) hover.append("\nReward: ").append(reward.m_41613_()).append("x ").append(rewardName(reward));
                    }
                    // Rows cannot overlap, so at most one sets this per frame.
                    tooltip = Component.m_237113_(hover.toString());
                }
            }
            g.m_280618_();
        }
        // The hint depends on the list first and then the category tab.
        if (entries.isEmpty()) {
            int y = layout.contentY() + 4;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(completed ? "Your story is still being written."
                    : category == 2 ? "Legendary Quests start at town level 3. Ask at the guild desk."
                    : category == 1 ? "Ayame and Mira in the guild tavern have personal requests. Talk to them!"
                    : "Visit the guild to accept a quest."), left.width() - 4)) {
                g.m_280649_(f_96547_, line, left.x() + 2, y, 0xFF756550, false);
                y += 10;
            }
        }
        // Each spread shows two page numbers, 2s+1 on the left and 2s+2 on the right, out of twice
        // the spread count.
        g.m_280137_(f_96547_, spread * 2 + 1 + " / " + spreadCount() * 2, left.x() + left.width() / 2, layout.footerY() + 4, 0xFF786348);
        g.m_280137_(f_96547_, spread * 2 + 2 + " / " + spreadCount() * 2, right.x() + right.width() / 2 - 4, layout.footerY() + 4, 0xFF786348);
        // Widgets draw after the rows so the buttons and stars sit on top, and tooltips come last
        // so nothing covers them.
        super.m_88315_(g, mx, my, partial);
        if (!rewardTooltip.m_41619_()) g.m_280153_(f_96547_, rewardTooltip, mx, my);
        else if (tooltip != null) g.m_280557_(f_96547_, tooltip, mx, my);
    }

    /**
     * Adds each enchantment's name with its level after the item's display name.
     */
    private static String rewardName(ItemStack stack) {
        StringBuilder name = new StringBuilder(stack.m_41786_().getString());
        for (var entry : EnchantmentHelper.m_44831_(stack).entrySet())
            name.append(" - ").append(entry.getKey().m_44700_(entry.getValue()).getString());
        return name.toString();
    }

    /**
     * A full "Stack" compound is preferred; otherwise "Item" and "Count" are used. An unparsable
     * id or an unregistered item gives the empty stack, and a missing "Count" gives a count of 0,
     * which also counts as empty.
     */
    private static ItemStack rewardStack(CompoundTag reward) {
        if (reward.m_128425_("Stack", Tag.TAG_COMPOUND)) return ItemStack.m_41712_(reward.m_128469_("Stack"));
        var id = ResourceLocation.m_135820_(reward.m_128461_("Item"));
        var item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, reward.m_128451_("Count"));
    }

    /**
     * Star toggle for one quest. Pressing it hands the screen's data and the quest to
     * QuestPinsClient, and each frame reads the pinned state back by dimension, town id and
     * "PinId", so the star follows any change made elsewhere.
     */
    private final class JournalPin extends Button {
        private final CompoundTag quest;
        JournalPin(int x, int y, CompoundTag quest) {
            super(x, y, 17, 18, Component.m_237113_("Pin quest"),
                    button -> QuestPinsClient.toggle(data, quest), f_252438_);
            this.quest = quest;
            m_257544_(Tooltip.m_257550_(Component.m_237113_("Pin / unpin quest")));
        }
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            boolean pinned = QuestPinsClient.contains(data.m_128461_("Dimension"), data.m_128454_("TownId"),
                    quest.m_128461_("PinId"));
            if (m_198029_()) g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 17, m_252907_() + 18, 0x387E6748);
            g.m_280137_(f_96547_, pinned ? "★" : "☆", m_252754_() + 8, m_252907_() + 4,
                    pinned ? 0xFFAF7821 : 0xFF77664A);
        }
    }

    /**
     * Flat text button. A selected button keeps its fill and gains an underline, and a disabled
     * one draws its label greyed.
     */
    private final class PaperButton extends Button {
        private final boolean selected;
        PaperButton(int x, int y, int width, int height, String title, boolean selected, OnPress action) {
            super(x, y, width, height, Component.m_237113_(title), action, f_252438_);
            this.selected = selected;
        }

        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // The hover fill appears only on enabled buttons, so a disabled arrow does not light
            // up.
            if ((m_198029_() && f_93623_) || selected)
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0x227E6748);
            if (selected) g.m_280509_(m_252754_() + 2, m_252907_() + f_93619_ - 1, m_252754_() + f_93618_ - 2, m_252907_() + f_93619_, 0xFF9D7945);
            String label = m_6035_().getString();
            // A label that is too wide is scaled down instead of cut, but never below 0.65. A
            // 30-pixel button with a 40-pixel label uses 28 / 40 = 0.7.
            if (f_96547_.m_92895_(label) > f_93618_ - 2) {
                float scale = Math.max(0.65F, (f_93618_ - 2f) / f_96547_.m_92895_(label));
                // The push and pop keep the scale and offset from affecting anything drawn later.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(m_252754_() + f_93618_ / 2f, m_252907_() + 4, 0);
                g.m_280168_().m_85841_(scale, scale, 1);
                g.m_280137_(f_96547_, label, 0, 0, f_93623_ ? 0xFF58412D : 0xFFAEA18B);
                g.m_280168_().m_85849_();
            } else {
                g.m_280137_(f_96547_, f_96547_.m_92834_(label, f_93618_ - 2), m_252754_() + f_93618_ / 2,
                        m_252907_() + 4, f_93623_ ? 0xFF58412D : 0xFFAEA18B);
            }
        }
    }
}
