/*
 * Builds one audio player per sound id from the resource "/a" followed by the id. The static
 * currentPlayer holds the last sound started, so it is stopped before any new one plays. Playback
 * is skipped while the static volume is zero or less.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	public static int volume = 255;
	private static Player currentPlayer;
	private Player player;

	public SoundPlayer(int id) {
		try {
			DataInputStream file = new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/a").append(id).toString()));
			// Ids up to 99 load as MIDI and ids from 100 load as WAV.
			if (id < 100)
				player = Manager.createPlayer(file, "audio/midi");
			else
				player = Manager.createPlayer(file, "audio/x-wav");
		} catch (Exception e) {
			player = null;
		}
	}

	/* 停止所有当前播放 */
	public static void stopAll() {
		if (currentPlayer == null)
			return;

		/* 释放当前音乐 */
		try {
			currentPlayer.stop();
		} catch (Exception e) { /* nothing */
		}
		try {
			// The reference is cleared only when deallocate throws.
			currentPlayer.deallocate();
		} catch (Exception e) {
			currentPlayer = null;
		}
	}

	/* 检查能否播放，并停止当前播放 */
	private boolean canPlay() {
		if (player == null)
			return false;
		if (volume <= 0)
			return false;

		// Stopping first keeps a single sound playing at a time.
		stopAll();
		return true;
	}

	/* 循环播放 */
	public final void playLooped() {
		if (volume == 0)
			return;
		if (!canPlay())
			return;

		try {
			player.setLoopCount(10000);
			player.realize();
			player.prefetch();
			player.start();

			currentPlayer = player;
		} catch (Exception e) { /* 播放器无效 */
		}
	}

	/* 播放一次 */
	public final void playOnce() {
		if (volume == 0)
			return;
		if (!canPlay())
			return;

		try {
			player.setLoopCount(1);
			player.realize();
			player.prefetch();
			player.start();

			currentPlayer = player;
		} catch (Exception e) { /* 播放器无效 */
		}
	}
}
