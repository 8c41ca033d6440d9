/*
 * Runnable that shows dialog 2 for an AudioItem without any looked-up details. Only the title and
 * description come from the item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev542436.app514676;

final class Radio252427$17 implements Runnable {
    final Radio252427 owner;
    final AudioItem item;

    Radio252427$17(Radio252427 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio252427.access$5200(this.owner);
        // Here access$5400 runs before the fields are filled, whereas Radio252427$16 calls it just
        // before showing the dialog.
        Radio252427.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio252427.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
