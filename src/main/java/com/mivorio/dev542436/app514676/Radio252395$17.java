/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, genre and comment empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252395$17
        implements Runnable {
    final Radio252395 outer;
    final AudioItem item;

    Radio252395$17(Radio252395 this$0, AudioItem nextItem) {
        outer = this$0;
        item = nextItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio252395.access$5200(outer);
        Radio252395.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Radio252395.access$5000(outer);
        // trackInfoReady is set only after every field is filled, just before the dialog is shown.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
