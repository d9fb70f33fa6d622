package com.galberia.siminyimbozotempya;

import android.widget.Toast;

final class Audioplayer_1580897464_6e67c6d3ed$19 implements Runnable {
    Audioplayer_1580897464_6e67c6d3ed$19(Audioplayer_1580897464_6e67c6d3ed activity) {
        this$0 = activity;
    }

    @Override
    public void run() {
        // Closes dialog 3 and reports the failure; duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1580897464_6e67c6d3ed this$0;
}
