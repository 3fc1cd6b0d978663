import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Utility class for scheduling timers and managing basic audio playback.
 */
public final class Device 
{
	// Millisecond values stored for active timer slots.
	private static long[] slotTimes = new long[] { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};
	// Enables or disables sound playback.
	private static boolean soundEnabled = true;
	// Player used for streamed sounds.
	private static Player player = null;
	// Cached sound names and their audio data.
	private static String[] soundNames = new String[32];
	private static byte[][] soundData = new byte[32][];


	/**
	 * Finds and reserves an available timer slot.
	 */
	public static final int allocateSlot() 
	{
		// A slot value of -1 means free, 0 means reserved but not started, and anything else is a
		// start time in milliseconds. Returns -1 when all ten slots are taken; the other slot
		// methods index the array directly, so a -1 passed on throws.
		for (int slot = 0; slot < slotTimes.length; slot++) 
		{
			if (slotTimes[slot] == -1L) 
			{
				// Set to 0 right away so the same slot is not handed out again before
				// startSlotTimer runs.
				slotTimes[slot] = 0L;
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Releases a previously allocated timer slot.
	 */
	public static final void freeSlot(int slot) 
	{
		slotTimes[slot] = -1L;
	}

	/**
	 * Starts or resets the timer associated with the specified slot.
	 */
	public static final void startSlotTimer(int slot) 
	{
		slotTimes[slot] = System.currentTimeMillis();
	}

	/**
	 * Returns the number of milliseconds elapsed since the slot timer was started.
	 */
	public static final long slotElapsedMillis(int slot) 
	{
		// Before startSlotTimer the slot holds 0, so this returns the raw current time rather than
		// a short interval.
		return System.currentTimeMillis() - slotTimes[slot];
	}

	/**
	 * Pauses the current thread so that a slot reaches the requested duration.
	 */
	public static final void waitSlot(int slot, long msDuration) 
	{
		long remaining;
		// Sleeps only for the rest of the frame budget. For example, with msDuration 70 and 25 ms
		// already elapsed it sleeps 45 ms; if 90 ms elapsed, it does not sleep.
		if ((remaining = msDuration - slotElapsedMillis(slot)) > 0L) 
		{
			sleepMillis(remaining);
		}
	}

	/**
	 * Halts the current thread for the specified amount of milliseconds.
	 */
	public static final void sleepMillis(long millis) 
	{
		try
		{
			// Interruption and any other exception are swallowed, so the pause can end early
			// without notice.
			Thread.sleep(millis);
		}catch (Exception e) {}
	}

	/**
	 * Opens a resource stream from the application's resource directory.
	 */
	public static final DataInputStream openResource(String fileName) 
	{
		return new DataInputStream(AppControl.instance.getClass().getResourceAsStream("/" + fileName));
	}

	/**
	 * Enables or disables audio playback.
	 */
	public static final void setSoundEnabled(boolean enabled) 
	{
		soundEnabled = enabled;
	}

	/**
	 * Stores a sound in the internal cache so it can be played later without
	 * reopening its resource stream.
	 */
	public static final void cacheSound(String soundName) 
	{
		if(soundEnabled)
		{
			// The cache is not searched for soundName first, so caching the same name twice uses a
			// second entry.
			int slot = -1;
			for (int index = 0; index < soundNames.length; index++) 
			{
				if (soundNames[index] == null)
				{
					slot = index;
					break;
				}
			}
			
			// When all 32 entries are used, nothing is cached and playSound streams from the
			// resource instead.
			if (slot >= 0)
			{
				try 
				{
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					DataInputStream input = Device.openResource(soundName);
					int value;
					while ((value = input.read()) != -1) 
					{
						output.write(value);
					}
					input.close();
					// Empty resources are left uncached so that playSound falls back to opening
					// the file.
					if (output.size() > 0) 
					{
						soundData[slot] = output.toByteArray();
						soundNames[slot] = soundName;
					}
				} 
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Plays a sound either from memory or directly from its resource file.
	 */
	public static final void playSound(String soundName, boolean loop) 
	{
		if(soundEnabled)
		{
			// Only one player exists at a time; any current sound is closed before the new one
			// starts.
			stopSound();
			int slot = -1;
			for (int index = 0; index < soundNames.length; index++) 
			{
				if (soundName.equals(soundNames[index])) 
				{
					slot = index;
					break;
				}
			}
			if (slot >= 0)
			{
				startPlayer(soundName, new ByteArrayInputStream(soundData[slot]), loop);
			}
			else 
			{
				startPlayer(soundName, Device.openResource(soundName), loop);
			}
		}
	}

	/**
	 * Creates and starts a player for the provided sound stream.
	 */
	private static void startPlayer(String name, InputStream stream, boolean loop) 
	{
		try
		{
			// Only names ending in ".ws" (any case) are played as WAV; every other name is treated
			// as MIDI.
			player = Manager.createPlayer(stream, name.toLowerCase().endsWith(".ws") ? "audio/x-wav" : "audio/midi");
			if(loop)
			{
				// A loop count of -1 repeats indefinitely, and it has to be set before start().
				player.setLoopCount(-1);
			}
			player.realize();
			player.prefetch();
			player.start();
		}catch (Exception e) {}
	}

	/**
	 * Stops and closes the active sound player.
	 */
	public static final void stopSound() 
	{
		try
		{
			if(player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}catch (Exception e) {}
	}
}
