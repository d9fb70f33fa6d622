package com.galberia.siminyimbozotempya;

final class Audioplayer_1580897464_6e67c6d3ed$18 implements Runnable {
    Audioplayer_1580897464_6e67c6d3ed$18(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        // Same outcome as the info listener but with no metadata. Here access$5100 runs before the
        // fields are set; in the listener it runs after.
        this$0.removeDialog(3);
        Audioplayer_1580897464_6e67c6d3ed.access$4900(this$0);
        Audioplayer_1580897464_6e67c6d3ed.access$5100(this$0);
        this$0.id = item.id;
        this$0.title = "";
        this$0.artist = "";
        this$0.album = "";
        this$0.track = "";
        this$0.file = item.file;
        Audioplayer_1580897464_6e67c6d3ed.access$4700(this$0);
        this$0.downloadandinstall = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1580897464_6e67c6d3ed this$0;
    final AudioItem item;
}
