/*
 * Keeps a fixed-size table of MIDI players built from resources, with a current index that play
 * switches between. allocate must run first to size the tables; load then fills slots in order,
 * reading name plus ".mid", building a realized and prefetched player and dropping the bytes. play
 * stops the current player before starting another, and rebuilds a player whose slot is empty or
 * closed. releaseAll closes every player and clears the tables. The shared tables are guarded by
 * class-level synchronization.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Audio {
    private static boolean enabled = true;

    private static Player[] players;

    /**
     * Slot last started; stopPlayer falls back to it for a negative index.
     */
    private static int currentIndex = 0;
    private static int loadedCount = 0;

    private static String[] names;
    private static int[] loopCounts;
    private static int[] modes;

    /**
     * Raw file bytes for each slot, held only while its player is built.
     */
    private static byte[][] data;

    /**
     * Replaces all tables; existing players are not closed here.
     */
    public static synchronized void allocate(int amount) {

            players = new Player[amount];
            names = new String[amount];

            modes = new int[amount];
            loopCounts = new int[amount];

            data = new byte[amount][];

            for(int i = 0; i < amount; i++) {
                data[i] = new byte[0];
            }
    }

    /**
     * Any failure from a slot, including an empty one, is ignored so the other players still get
     * closed.
     */
    public static synchronized void releaseAll() {
            loadedCount = 0;

            for(int i = 0; i < players.length; i++) {
                    try {
                            players[i].close();
                    }catch(Exception e) {
                    }
            }

            players = null;
            names = null;
            modes = null;
            loopCounts = null;
    }



    public static synchronized void load(String name, int mode, int loops) {
            // Returns silently when allocate has not run or every slot is already filled.
            if(names == null || loadedCount >= names.length) {
                    return;
            }

            name = name + ".mid";

            names[loadedCount] = name;
            // The slot's mode is set to 0, the only mode createPlayer builds.
            modes[loadedCount] = 0;
            loopCounts[loadedCount] = loops;
            data[loadedCount] = ResourceLoader.readBytes(name);

            players[loadedCount] = createPlayer(loadedCount, 0, loops);
            data[loadedCount] = null;

            loadedCount++;
    }

    /**
     * Returns null for any other mode or if creation fails; the stream is closed in both cases.
     */
    private static Player createPlayer(int index, int mode, int loops) {
            Player p = null;

            InputStream is = new ByteArrayInputStream(data[index]);

            try {

                    if(mode == 0) {
                            p = Manager.createPlayer(is, "audio/midi");
                    }

                    if(p != null) {
                            p.realize();
                            p.setLoopCount(loops);
                            p.prefetch();
                    }

            }catch(Exception e) {
                    p = null;
            }

            try {
                    is.close();
            }catch(Exception e) {
            }

            return p;
    }

    public static void restart() {
            Audio.play(currentIndex);
    }

    /**
     * Reproduce el sonido indicado
     */
    public static synchronized void play(int index) {
            if(!enabled || players == null)
                    return;

            // Asking for the track that is already playing leaves it running without a restart.
            if(index == currentIndex && (players[index] != null) && (players[index].getState() == Player.STARTED))
                    return;

            // The current player is stopped even when the requested index then turns out to be out
            // of range.
            stopPlayer(currentIndex);

            if(index < 0 || index >= players.length)
                    return;

            try {
                    // State 0 is Player.CLOSED in MMAPI, so a closed player is rebuilt before
                    // starting.
                    if(players[index] == null || players[index].getState() == 0) {
                            data[index] = ResourceLoader.readBytes(names[index]);
                            players[index] = createPlayer(index, modes[index], loopCounts[index]);
                            data[index] = null;
                    }

                    // Any failure while starting is ignored, leaving currentIndex at the new slot.
                    currentIndex = index;

                    players[index].start();
            }catch(Exception e) {
            }
    }

    public static synchronized void stopAll() {
            stopPlayer(-1);
    }

    /**
     * A negative index means the current slot; only a started player is stopped.
     */
    private static synchronized void stopPlayer(int index) {

            if(index < 0)
                    index = currentIndex;

            if(players == null || players.length <= 0)
                    return;

            if(index < 0 || index >= players.length)
                    return;

            if(players[index] == null || players[index].getState() != Player.STARTED)
                    return;

            try {
                    players[index].stop();

                    // A player with a positive loop count is rewound so its next start plays from
                    // the beginning.
                    if(loopCounts[index] > 0)
                            players[index].setMediaTime(0);
            }catch(Exception e) {
            }
    }



    /**
     * Disabling stops the current track, while enabling starts nothing until play is called.
     */
    public static synchronized void setEnabled(boolean e) {
            if(e == enabled) {
                    return;
            }

            enabled = e;

            if(!e) {
                    stopAll();
            }
    }

    public static synchronized boolean isEnabled() {
            return enabled;
    }
}
