package com.galberia.siminyimbozotempya;

/**
 * HttpTask listener bound to one audio item; results are handed back to the outer activity.
 */
final class Audioplayer_1580897464_6e67c6d3ed$16 implements HttpTask.Listener {
    Audioplayer_1580897464_6e67c6d3ed$16(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public void onResult(TrackDetails boolresult) {
        Audioplayer_1580897464_6e67c6d3ed.access$3200(this$0, item, boolresult);
    }

    @Override
    public void onError(String message, int resultcode) {
        // Only result codes -3 and -1 store the message in connectException; other errors are
        // ignored here.
        if(resultcode == -3 || resultcode == -1)
            this$0.connectException = message;
    }

    final Audioplayer_1580897464_6e67c6d3ed this$0;
    final AudioItem item;
}
