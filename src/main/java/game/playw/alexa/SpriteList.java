/*
 * Recycles a fixed set of sprites between two chains built from the sprites' own links. The free
 * chain is taken from head and refilled at tail; the chain of taken sprites is walked from
 * getFront via getPrev, oldest first.
 */
package game.playw.alexa;

public final class SpriteList {

    private Sprite head;
    private Sprite tail;
    private Sprite front;
    private Sprite back;
    private Sprite last;

    public SpriteList(Sprite entries[]) {
        // No entries leave the list empty, so popHead returns null.
        if(entries == null || entries.length < 1)
            return;
        // Entries form the free chain in array order: each entry's prev is the one after it, and
        // its next is the one before.
        head = entries[0];
        tail = entries[entries.length - 1];
        for(int i = 0; i < entries.length; i++) {
            entries[i].setPrev(i >= entries.length - 1 ? null : entries[i + 1]);
            entries[i].setNext(i <= 0 ? null : entries[i - 1]);
        }
    }

    /**
     * Moves head to the newest end of the taken chain, last, and returns it; front and back are
     * set by the first sprite ever taken. An empty list gives null.
     */
    public final Sprite popHead() {
        if(head == null)
            return null;
        if(head.getPrev() != null)
            head.getPrev().setNext(null);
        Sprite result = head.getPrev();
        head.setPrev(null);
        if(last != null) {
            head.setNext(last);
            last.setPrev(head);
        }
        last = head;
        if(back == null)
            back = head;
        if(front == null)
            front = head;
        if(tail == head)
            tail = null;
        head = result;
        return last;
    }

    /**
     * Unlinks e from whichever chain holds it, moving front, back or last to a neighbour, and
     * appends it at tail, so freed sprites are reused last.
     */
    public final void pushTail(Sprite e) {
        if(e.getNext() != null)
            e.getNext().setPrev(e.getPrev());
        if(e.getPrev() != null)
            e.getPrev().setNext(e.getNext());
        if(back == e)
            back = e.getPrev();
        if(front == e)
            front = e.getPrev();
        if(last == e)
            last = e.getNext();
        e.setPrev(null);
        if(head == null) {
            head = e;
            e.setNext(null);
        }
        if(tail != null) {
            e.setNext(tail);
            tail.setPrev(e);
        } else {
            e.setNext(null);
        }
        tail = e;
    }

    public final Sprite getFront() {
        return front;
    }
}
