/*
 * Adapts HttpTask callbacks for one track by passing results to the activity's onTrackTagsRead
 * together with the track captured at construction.
 */
package com.galberia.siminyimbozotempya;

  /**
   * Allows the class to see the outer AudioplayerActivity object
   */
  final class TrackInfoListener implements HttpTask.Listener 
  {
    final AudioplayerActivity outer;

    final AudioItem track;

    TrackInfoListener(AudioplayerActivity o, AudioItem t)
    {
      outer = o;
      track = t;
    }

    @Override
    public final void onResult(TrackDetails tags)
    {
      outer.onTrackTagsRead(track, tags);
    }

    @Override
    public final void onError(String desc, int status)
    {
      // Only statuses -3 and -1 store the description in infoMessage; other errors are ignored
      // here.
      if ((status == -3) ||
        (status == -1))
      {
        outer.infoMessage = desc;
      }
    }
  }
