package com.galberia.siminyimbozotempya;

import android.widget.Toast;

  /**
   * Dismisses the progress dialog and reports that the track info
   * couldn't be retrieved.
   */
  final class UnableToGetTrackInfoTask implements Runnable
  {
    final AudioplayerActivity outer;

    UnableToGetTrackInfoTask(AudioplayerActivity o)
    {
      outer = o;
    }

    @Override
    public final void run()
    {
      // Only the dialog is removed. The info fields and infoReady are left as they were.
      outer.removeDialog(3);

      Toast.makeText(outer, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
    }
  }
