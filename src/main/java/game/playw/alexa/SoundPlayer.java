/*
 * Keeps a table of up to 24 looping Mobile Media players, loaded from resources by file name and
 * played by the slot number that loadPlayer returns. A sound is loaded only when its extension
 * maps to a content type that Manager lists as supported. playSlot walks a player through realize
 * and prefetch to start, and stopAll stops every started slot. One shared instance comes from
 * getInstance. setEnabled and GameMIDlet.paused mute later playSlot calls without stopping sounds
 * already running.
 */
package game.playw.alexa;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import com.playw.j2me.util.ResourceLoader;

public final class SoundPlayer
    implements PlayerListener
{

    private static SoundPlayer instance;
    /**
     * Every content type the device reports for any protocol, from
     * Manager.getSupportedContentTypes(null).
     */
    private String contentTypes[];
    /**
     * Support flags for MIDI, WAV, MP3 and AMR in that order, filled by initSupported.
     */
    private boolean supported[] = {
        false, false, false, false
    };
    private Player players[];
    /**
     * Index of the last filled slot; -1 when the table is empty.
     */
    private byte count;
    private boolean enabled;

    public static final SoundPlayer getInstance()
    {
        if(instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    public SoundPlayer()
    {
        contentTypes = Manager.getSupportedContentTypes(null);
        count = -1;
        players = new Player[24];
        enabled = true;
        initSupported();
    }

    public final void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    /**
     * Returns the new slot, counting from 0 in load order. It returns -1 when the name is null,
     * the type is unknown or unsupported, the player fails to load, or all 24 slots are taken. A
     * loop count of -1 makes the sound repeat until stopped.
     */
    public final byte loadPlayer(String name)
    {
        String type = null;
        if(name != null)
        {
            if((type = getMimeType(name)) == null)
                return -1;
            if(!isSupported(type))
                return -1;
            Player player;
            if((player = createPlayer(name, type)) != null)
            {
                count++;
                if(count < 24)
                {
                    players[count] = player;
                    players[count].setLoopCount(-1);
                    return count;
                }
                // The table is full: the player is not kept.
                count--;
                player.close();
            }
        }
        return -1;
    }

    private final boolean isSupported(String type)
    {
        for(int i = 0; i < contentTypes.length; i++)
            if(type.equals(contentTypes[i]))
                return true;

        return false;
    }

    private final void initSupported()
    {
        for(int i = 0; i < 4; i++)
        {
            String type = null;
            switch(i)
            {
            case 3:
                type = "audio/amr";
                break;

            case 2:
                type = "audio/mp3";
                break;

            case 1:
                type = "audio/wav";
                break;

            case 0:
                type = "audio/midi";
                break;
            }
            supported[i] = isSupported(type);
        }

    }

    /**
     * Maps the text from the last dot, lowercased, so a name ending in .MID gives audio/midi.
     */
    private static String getMimeType(String name)
    {
        String extension = name.substring(name.lastIndexOf('.')).toLowerCase();
        if(extension.equals(".mid"))
            return "audio/midi";
        if(extension.equals(".wav"))
            return "audio/wav";
        if(extension.equals(".amr"))
            return "audio/amr";
        if(extension.equals(".mp3"))
            return "audio/mp3";
        return !extension.equals(".mp4") ? null : "audio/mp4";
    }

    /**
     * Slots outside 0 to 23 and empty slots are ignored.
     */
    public final void playSlot(int slot)
    {
        if(GameMIDlet.paused)
            return;
        if(enabled)
            if(slot >= 0 && slot < 24)
                advance(players[slot]);
    }

    // steps the player through realize and prefetch until it can start
    private final void advance(Player player)
    {
        if(player == null)
            return;
        try
        {
            // A started or closed player is left alone, and any exception abandons the attempt.
            switch(player.getState())
            {
            default:
                return;

            case Player.UNREALIZED:
                player.realize();
                player.prefetch();
                advance(player);
                return;

            case Player.REALIZED:
                player.prefetch();
                advance(player);
                return;

            case Player.PREFETCHED:
                player.start();
                return;
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Calls stop until the player leaves STARTED, ignoring any exception from stop.
     */
    private static void stopPlayer(Player player)
    {
        if(player == null)
            return;
        while(player.getState() == Player.STARTED)
            try
            {
                player.stop();
            }
            catch(Exception e) { }
    }

    public final void stopAll()
    {
        for(int i = 0; i < 24; i++)
            stopPlayer(players[i]);

    }

    /**
     * Builds the player from the resource's bytes with the type given explicitly and realizes it
     * at once. On failure any half-made player is closed and null is returned.
     */
    private static Player createPlayer(String name, String type)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)), type);
            player.realize();
        }
        catch(Exception e)
        {
            if(player != null)
            {
                player.close();
                player = null;
            }
        }
        return player;
    }

    /**
     * On END_OF_MEDIA the player is stopped; the event string is compared by reference against the
     * PlayerListener constant.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event == END_OF_MEDIA)
            try
            {
                player.stop();
            }
            catch(Exception e) { }
    }

}
