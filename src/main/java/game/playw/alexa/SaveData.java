package game.playw.alexa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's five weapon slots as the save keeps them: for weapons 0 to 4 in turn, a boolean
 * (owned) and an int (ammo), the layout GameScreen.writeDefaultSave writes when there is none.
 */
public final class SaveData {

    private final boolean[] owned = { true, false, false, false, false };
    private final int[] ammo = new int[5];

    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; i++) {
            out.writeBoolean(owned[i]);
            out.writeInt(ammo[i]);
        }
    }

    public void read(DataInputStream in) throws IOException {
        for (int i = 0; i < 5; i++) {
            owned[i] = in.readBoolean();
            ammo[i] = in.readInt();
        }
    }

    /** The first player gets the saved weapons, the second their ammo. */
    public void applyTo(Player weapons, Player ammunition) {
        for (byte i = 0; i < 5; i++) {
            if (owned[i]) {
                weapons.giveWeapon(i);
            }
            ammunition.addAmmo(i, ammo[i] - ammunition.getAmmo(i));
        }
    }

    /** Takes the player's weapons and ammo, at the end of a level. */
    public void takeFrom(Player player) {
        for (byte i = 0; i < 5; i++) {
            owned[i] = player.hasWeapon(i);
            ammo[i] = player.getAmmo(i);
        }
    }

    /** Purchase 1: every weapon owned. */
    public void setUnlocked() {
        for (int i = 0; i < 5; i++) {
            owned[i] = true;
        }
    }

    /** Purchase 1: every weapon's ammo set to 99. */
    public void setFlags() {
        for (int i = 0; i < 5; i++) {
            ammo[i] = 99;
        }
    }
}
