package game.playw.alexa;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import com.playw.j2me.util.ResourceLoader;

/**
 * Shared sound table of up to 24 players. The slot index returned by loadPlayer is what playSlot
 * takes.
 */
public final class SoundPlayer
    implements PlayerListener
{

    private static SoundPlayer instance;
    private String contentTypes[];
    private boolean supported[] = {
        false, false, false, false
    };
    private Player players[];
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
        // Starts at -1 so the first loaded player gets slot 0.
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
     * Returns -1 for a null name, an unknown extension, a type the device lacks, a failed creation
     * or a full table. Loaded players loop indefinitely.
     */
    public final byte loadPlayer(String s)
    {
        byte byte0 = -1;
        String s1 = null;
        if(s != null)
        {
            if((s1 = getMimeType(s)) == null)
                return byte0;
            if(!isSupported(s1))
                return byte0;
            Player player;
            if((player = createPlayer(s, s1)) != null)
            {
                count++;
                if(count < 24)
                {
                    players[count] = player;
                    players[count].setLoopCount(-1);
                    byte0 = count;
                    return byte0;
                }
                // The table is full: the player is not kept.
                count--;
                player.close();
            }
        }
        return byte0;
    }

    private final boolean isSupported(String s)
    {
        int i = contentTypes.length;
        for(int j = 0; j < i; j++)
            if(s.equals(contentTypes[j]))
                return true;

        return false;
    }

    private final void initSupported()
    {
        for(int i = 0; i < 4; i++)
        {
            String s = null;
            switch(i)
            {
            case 3: // '\003'
                s = "audio/amr";
                break;

            case 2: // '\002'
                s = "audio/mp3";
                break;

            case 1: // '\001'
                s = "audio/wav";
                break;

            case 0: // '\0'
                s = "audio/midi";
                break;
            }
            supported[i] = isSupported(s);
        }

    }

    private static String getMimeType(String s)
    {
        // The name must contain a '.', otherwise substring(-1) throws.
        String s1 = s.substring(s.lastIndexOf('.'));
        s1 = s1.toLowerCase();
        if(s1.equals(".mid"))
            return "audio/midi";
        if(s1.equals(".wav"))
            return "audio/wav";
        if(s1.equals(".amr"))
            return "audio/amr";
        if(s1.equals(".mp3"))
            return "audio/mp3";
        return !s1.equals(".mp4") ? null : "audio/mp4";
    }

    public final void playSlot(int i)
    {
        // Ignored while the MIDlet is paused, while disabled, or for a slot outside 0..23. An
        // empty slot is skipped in advance.
        if(GameMIDlet.paused)
            return;
        if(enabled)
            if(i >= 0 && i < 24)
                advance(players[i]);
    }

    // steps the player through realize and prefetch until it can start
    private final void advance(Player player)
    {
        if(player == null)
            return;
        try
        {
            // The cases are Player UNREALIZED (100), REALIZED (200) and PREFETCHED (300). A
            // started or closed player is left alone, and any exception abandons the attempt.
            switch(player.getState())
            {
            default:
                return;

            case 100: // 'd'
                player.realize();
                player.prefetch();
                advance(player);
                return;

            case 200: // '\310'
                player.prefetch();
                advance(player);
                return;

            case 300:
                player.start();
                return;
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private static void stopPlayer(Player player)
    {
        if(player == null)
            return;
        // Repeats until the player leaves STARTED, retrying if stop throws.
        while(player.getState() == 400) 
            try
            {
                player.stop();
            }
            catch(Exception exception) { }
    }

    public final void stopAll()
    {
        for(int i = 0; i < 24; i++)
            stopPlayer(players[i]);

    }

    /**
     * Loads the whole resource into memory and realizes it right away, so later playback only
     * needs prefetch. On failure it closes a partly built player and returns null.
     */
    private static Player createPlayer(String s, String s1)
    {
        Player player = null;
        try
        {
            byte abyte0[] = ResourceLoader.getInstance().loadBytes(s);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            player = Manager.createPlayer(bytearrayinputstream, s1);
            player.realize();
        }
        catch(Exception exception)
        {
            if(player != null)
            {
                player.close();
                player = null;
            }
        }
        return player;
    }

    public final void playerUpdate(Player player, String s, Object obj)
    {
        // Stops the player when it reaches end of media. Errors from stop are ignored.
        if(s == "endOfMedia")
            try
            {
                player.stop();
            }
            catch(Exception exception) { }
    }

}
