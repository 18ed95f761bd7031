package game.playw.alexa;

/**
 * Stand-in for the operator's billing service, which cannot be had here. It answers every
 * purchase as unpaid and not pending, so the levels behind purchase 0 stay locked.
 */
public class PaymentManager {

    public PaymentManager(GameMIDlet midlet, String productId, GameScreen screen, int mode) {
    }

    public boolean isUnlocked(int purchase) {
        return false;
    }

    public boolean isPending(int purchase) {
        return false;
    }
}
