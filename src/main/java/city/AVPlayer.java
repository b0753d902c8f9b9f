/*
 * Plays an audio or video stream on its own thread through the MIDP media API and reports its
 * progress to the display. run creates, realizes and prefetches the player, applies the stored
 * volume, and for video switches the screen to a full-screen canvas. It then starts playback and
 * redraws the audio controls every 300 ms until the stop flag is set. abort is synchronized on
 * main together with the check in run, so the stop is handled once: it closes the player and hands
 * control back to main. At end of media the player either rewinds or aborts, depending on the
 * repeat setting, and the write methods append volume, position and duration as text.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class AVPlayer extends Thread
implements PlayerListener
{
	private static final int I_REFORMAT_DELAY = 300;

	private Main main = null;
	private String name = null;				//  mime
	private InputStream stream = null;		//  playing source
	private boolean m_bVideo = false;
	private FrameContext m_fcFrom = null;
	private boolean m_bUndo = false;
	private Player player = null;			//  player
	private VolumeControl m_vc = null;		//  volume
	private VideoControl m_video = null;
	private boolean m_bStop = false;		//  stop flag

	public AVPlayer(Main main, String name, InputStream streamPlay,
		boolean bVideo, FrameContext fcFrom, boolean bUndo)
	{
		this.main = main;
		this.name = name;
		stream = streamPlay;
		m_bVideo = bVideo;
		m_fcFrom = fcFrom;
		m_bUndo = bUndo;
	}

	/**
	 * Only the first call does the work, because later calls find m_bStop already set. run,
	 * playerUpdate and outside callers may all call this, but exitAVP is reached once at most.
	 */
	public void abort()
	{
		synchronized (main)
		{
			if (!m_bStop)
			{
				m_bStop = true;
				if (player != null)
				{
					try
					{
						player.close();
					}
					catch (Exception e)
					{
						m_fcFrom._3.putEncoded("EE", "(1) " + e.toString());
					}
				}
				main.exitAVP(m_fcFrom, m_bUndo);
			}
		}
	}

	public boolean isVideo()
	{
		return m_bVideo;
	}

	// ******************
	// play
	// ******************

	public void run()
	{
		m_fcFrom._3.put("EE", null);
		try
		{
			player = Manager.createPlayer(stream, name);
			synchronized (main)
			{
				// stopped while the player was being created: abort() found none to close
				if (m_bStop)
				{
					player.close();
					return;
				}
			}
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
			// The volume control may be absent; then no level is set and playUpDown does nothing.
			m_vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			if (m_vc != null)
			{
				int iLevel = main.m_settings.getAudioLevel();
				m_vc.setLevel(iLevel);
			}
			reformat();
			if (m_bVideo)
			{
				m_video = (VideoControl)((Controllable)player).getControl("VideoControl");
				// Video cannot be shown without a video control, so playback stops through abort,
				// which also returns control to main.
				if (m_video == null)
				{
					abort();
					return;
				}
                                VideoCanvas vd = new VideoCanvas(this);
				vd.main = main;
				vd.setBackground(m_fcFrom.backgroundCell);
				m_video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, vd);
				main.m_display.setCurrent(vd);
				m_video.setDisplayFullScreen(true);
				m_video.setVisible(true);
			}
			player.start();
			// The loop ends only when abort sets m_bStop; an interrupted sleep or any other
			// exception goes to the catch instead.
			while (!m_bStop)
			{
				reformat();
				sleep(I_REFORMAT_DELAY);
			}
		}
		catch (Exception e)
		{
			m_fcFrom._3.putEncoded("EE", e.toString());
		}
		// Reached after a normal stop, a failure or an early return from the loop; if abort
		// already ran, this call changes nothing.
		abort();
	}

	public void playerUpdate(Player player, String sEvent, Object eventData)
	{
		if (PlayerListener.END_OF_MEDIA.equals(sEvent))
		{
			try
			{
				if (main.m_settings.isAudioRepeat())
				{
					// Media time is in microseconds; setting it to 0 and starting again replays
					// the media from the start.
					player.setMediaTime(0);
					player.start();
				}
				else
					abort();
			}
			catch (Exception e)
			{
				abort();
			}
		}
	}

	// volume level
	public void playUpDown(boolean bUp)
	{
		if (m_vc != null && player != null)
		{
			try
			{
				if (bUp)
					main.m_settings.incAudioLevel(true);
				else
					main.m_settings.decAudioLevel(true);
				int iLevel = main.m_settings.getAudioLevel();
				m_vc.setLevel(iLevel);

				// refresh audio controls
				reformat();
			}
			catch (Exception e)
			{
			}
		}
	}

	// volume level
	public void writePlayLevel(ByteArrayOutputStream baos)
	{
		K.k_(main.m_settings.getAudioLevelIndex(), baos);
	}

	// audio time
	public void writePlayTime(ByteArrayOutputStream baos)
	{
		if (player != null)
		{
			try
			{
				// Media time is in microseconds, so dividing by 1000000 gives whole seconds, e.g.
				// 125400000 gives 125.
				int iTime = (int)(player.getMediaTime() / 1000000);
				writeSec(iTime, baos);
			}
			catch (Exception e)
			{
			}
		}
	}

	// audio duration
	public void writePlayDuration(ByteArrayOutputStream baos)
	{
		if (player != null)
		{
			try
			{
				// If the duration is unknown, Player.TIME_UNKNOWN (-1) divides to 0 and is shown
				// as 0:00.
				int iTime = (int)(player.getDuration() / 1000000);
				writeSec(iTime, baos);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ******************
	// auxiliary
	// ******************

	private void reformat()
	{
		// Only audio playback redraws the previous frame's controls; video keeps its own canvas on
		// screen.
		if (!m_bVideo)
		{
			// return to audio control
			main.setDisplay(m_fcFrom, 0, true, false, false, true);
		}
	}

	private void writeSec(int i, ByteArrayOutputStream baos)
	{
		// Writes minutes, a colon and two-digit seconds, e.g. 125 splits into 2 and 5 and is
		// written as 2:05; minutes are never wrapped into hours.
		int iSec = i % 60;
		int iMin = i / 60;

		K.k_(iMin, baos);
		baos.write(':');
		if (iSec < 10)
			baos.write('0');
		K.k_(iSec, baos);
	}
}
