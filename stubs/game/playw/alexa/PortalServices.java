package game.playw.alexa;

/**
 * Stand-in for the operator's portal ("more games" and the community links), which cannot be had
 * here. It opens nothing and reports which entry was asked for.
 */
public final class PortalServices {

    /** The entry last asked for: 0 and up for the community links, -1 for more games. */
    public int lastRequest = -2;

    public PortalServices(GameMIDlet midlet) {
    }

    public void select(int entry) {
        lastRequest = entry;
        System.out.println("Portal stand-in: community link " + entry);
    }

    public void openDefault() {
        lastRequest = -1;
        System.out.println("Portal stand-in: more games");
    }
}
