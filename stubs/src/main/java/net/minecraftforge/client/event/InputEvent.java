// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** The attack, use or pick-block key fired; cancelling stops the vanilla action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private final boolean attack;
        private final boolean useItem;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand, boolean attack,
                boolean useItem) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
            this.attack = attack;
            this.useItem = useItem;
        }

        public int getButton() {
            return button;
        }

        public KeyMapping getKeyMapping() {
            return keyMapping;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public boolean isAttack() {
            return attack;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public boolean isPickBlock() {
            return !attack && !useItem;
        }

        public void setSwingHand(boolean value) {
            handSwing = value;
        }

        public boolean shouldSwingHand() {
            return handSwing;
        }
    }
}
