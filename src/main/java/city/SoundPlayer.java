package city;

public class SoundPlayer extends Thread implements javax.microedition.media.PlayerListener {
 private static final int I_WAIT_DELAY = 100;
 private A app = null;
 private L item = null;
 private int m_iRepeat = 0;
 private javax.microedition.media.Player player = null;
 private javax.microedition.media.control.VolumeControl volumeControl = null;
 private boolean first = true;

 public SoundPlayer(A app, L item) {
     this.app = app;
     if(null == item._A)
         item._A = app._I._3.getContentInputStream(item._b);
     if(0 == item.m_iVolume)
         item.m_iVolume = app._U._ti.getAudioLevel();
     if(0 == item.m_iRepeat)
         item.m_iRepeat = app._U._ti.isAudioRepeat() ? 100000 : 1;
     this.item = item;
     m_iRepeat = item.m_iRepeat;
 }

 private void abort() {
     if(null != player)
         try {player.close();} catch(Exception ex) {}
 }

 public void playUpDown(boolean up) {
     if(null == volumeControl || null == player) return;
     try {
       T1 ti = app._U._ti;
       if(up)
           ti.incAudioLevel(false);
       else
           ti.decAudioLevel(false);
       volumeControl.setLevel(ti.getAudioLevel());
     } catch(Exception ex){}
 }

 public void run() {
      if(null != item._A)
          try {
              player = javax.microedition.media.Manager.createPlayer(item._A, item._n);
              player.realize();
              player.prefetch();
              player.addPlayerListener(this);
              volumeControl = (javax.microedition.media.control.VolumeControl)
                  ((javax.microedition.media.Controllable) player).getControl("VolumeControl");
              if(null != volumeControl) volumeControl.setLevel(item.m_iVolume);
              player.start();
              while(app._rw == this)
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
           m_iRepeat--;
           if(m_iRepeat > 0) {
               player.setMediaTime(0);
               player.start();
           } else abort();
        } catch(Exception ex) {}
 }

 // Adjusts the application's audio timing once: on the first start, or when playback ends before it started
 private void modifyStartTime(boolean started) {
     if(first && app._rw == this && 0 != app._re) {
         if(started) {
             long m = System.currentTimeMillis();
             long d = m-app._re;
             app._re = m;
             app._ry += d - 5000;
         } else app._ry -= 5000;
     }
     first = false;
 }
}
