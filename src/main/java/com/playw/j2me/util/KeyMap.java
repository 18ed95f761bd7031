package com.playw.j2me.util;

/**
 * Turns the phone's key codes into the game's actions: 0 select/fire, 1 right soft key (back), 2
 * left soft key (select), 3 right, 4 left, 5 up, 6 down, 9 clear. Digit, '*' and '#' keys and
 * every other code have no action (-1).
 */
public final class KeyMap {

    public static int getAction(int keyCode) {
        switch (keyCode) {
            case -5:
                return 0;
            case -7:
                return 1;
            case -6:
                return 2;
            case -4:
                return 3;
            case -3:
                return 4;
            case -1:
                return 5;
            case -2:
                return 6;
            case -8:
                return 9;
            default:
                return -1;
        }
    }
}
