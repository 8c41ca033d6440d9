/*
 * Shows the track-info dialog for one AudioItem without any TrackInfo: removes dialog 3, blanks
 * artist, album, year and Shoutcast, takes title and description from the item, and shows dialog
 * 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252345$17 implements Runnable {    
    final Radio252345 radio;
    final AudioItem item;
    
    Radio252345$17(Radio252345 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      this.radio.removeDialog(3);
      Radio252345.access$5200(this.radio);
      // Here access$5400 runs before the fields are filled and before showingTrackInfo is set.
      Radio252345.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio252345.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
    }
}
