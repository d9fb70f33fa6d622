package com.galberia.siminyimbozotempya;

final class Audioplayer_1580897464_6e67c6d3ed$17 implements TrackDetailsListener {
    Audioplayer_1580897464_6e67c6d3ed$17(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public void onTrackDetails(TrackDetails audiofileinfo) {
        // Closes dialog 3, fills the activity's track fields from the item and the returned info,
        // then shows dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1580897464_6e67c6d3ed.access$4900(this$0);
        this$0.id = item.id;
        // Null info still continues with empty title, artist and album, so the dialog is shown
        // either way.
        if(audiofileinfo != null) {
            this$0.title = audiofileinfo.title;
            this$0.artist = audiofileinfo.artist;
            this$0.album = audiofileinfo.album;
        } else {
            this$0.title = "";
            this$0.artist = "";
            this$0.album = "";
        }
        this$0.track = "";
        this$0.file = item.file;
        Audioplayer_1580897464_6e67c6d3ed.access$4700(this$0);
        this$0.downloadandinstall = true;
        Audioplayer_1580897464_6e67c6d3ed.access$5100(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1580897464_6e67c6d3ed this$0;
    final AudioItem item;
}
