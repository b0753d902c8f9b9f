/*
 * Plays one Music item on its own thread for as long as the canvas's autoThread still refers to
 * this player. The constructor fills in an unset stream, volume and repeat count from the content
 * and settings. run builds and starts the player, then polls every 100 ms, while listener
 * callbacks restart the media until the repeat count runs out. Replacing app.autoThread ends the
 * poll, after which the player is closed and the item's stream cleared.
 */
package city;

public class SoundPlayer extends Thread implements javax.microedition.media.PlayerListener {
 private static final int I_WAIT_DELAY = 100;
 private CityCanvas app = null;
 private Music item = null;
 private int m_iRepeat = 0;
 private javax.microedition.media.Player player = null;
 private javax.microedition.media.control.VolumeControl volumeControl = null;
 private boolean first = true;

 public SoundPlayer(CityCanvas app, Music item) {
     this.app = app;
     if(null == item.stream)
         item.stream = app.ctx._3.getContentInputStream(item.contentId);
     if(0 == item.m_iVolume)
         item.m_iVolume = app.main.m_settings.getAudioLevel();
     if(0 == item.m_iRepeat)
         item.m_iRepeat = app.main.m_settings.isAudioRepeat() ? 100000 : 1;
     this.item = item;
     m_iRepeat = item.m_iRepeat;
 }

 private void abort() {
     if(null != player)
         try {player.close();} catch(Exception ex) {}
     // Clearing the stream makes the next SoundPlayer for this item fetch a new one in its
     // constructor.
     item.stream = null;
 }

 public void playUpDown(boolean up) {
     if(null == volumeControl || null == player) return;
     try {
       Settings ti = app.main.m_settings;
       if(up)
           ti.incAudioLevel(false);
       else
           ti.decAudioLevel(false);
       volumeControl.setLevel(ti.getAudioLevel());
     } catch(Exception ex){}
 }

 public void run() {
      if(null != item.stream)
          try {
              player = javax.microedition.media.Manager.createPlayer(item.stream, item.mimeType);
              player.realize();
              player.prefetch();
              player.addPlayerListener(this);
              volumeControl = (javax.microedition.media.control.VolumeControl)
                  ((javax.microedition.media.Controllable) player).getControl("VolumeControl");
              if(null != volumeControl) volumeControl.setLevel(item.m_iVolume);
              player.start();
              while(app.autoThread == this)
                  Thread.sleep(I_WAIT_DELAY);
          } catch(Exception ex) {
          }
      modifyStartTime(false);
      abort();
 }

 public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
    if("started".equals(event))
        modifyStartTime(true);
    else if("endOfMedia".equals(event))
        try {
           // Each end of media uses up one play; the media is rewound and restarted until the
           // count reaches zero.
           m_iRepeat--;
           if(m_iRepeat > 0) {
               player.setMediaTime(0);
               player.start();
           } else abort();
        } catch(Exception ex) {}
 }

 // Adjusts the application's audio timing once: on the first start, or when playback ends before it started
 private void modifyStartTime(boolean started) {
     if(first && app.autoThread == this && 0 != app.startTime) {
         if(started) {
             long m = System.currentTimeMillis();
             long d = m-app.startTime;
             app.startTime = m;
             // Moves the next scheduled time by the delay before sound started, less 5000: with
             // startTime 1000 and a start at 3000, nextTime moves back 3000.
             app.nextTime += d - 5000;
         } else app.nextTime -= 5000;
     }
     first = false;
 }
}
