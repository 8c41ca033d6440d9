/*
 * Does the same field setup as the track-info listener but with no info at all. Only the title and
 * URL come from the captured item, every other info field is emptied, and dialog 3 gives way to
 * dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252417$17 implements Runnable {
    final Radio252417 this$0;
    final AudioItem val$a;

    Radio252417$17(Radio252417 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio252417.access$5200(this$0);
        Radio252417.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Radio252417.access$5000(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }
}
