/*
 * Fills the radio's track-info fields when track info for one AudioItem arrives, removing dialog 3
 * first and showing dialog 2 last. Title and description come from the item; artist, album and
 * year come from the TrackInfo, or are blanked when it is null.
 */
package com.mivorio.dev542436.app514676;

final class Radio252345$16 implements TrackInfoListener {    
    final Radio252345 radio;
    final AudioItem item;
    
    Radio252345$16(Radio252345 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
      radio.removeDialog(3);
      Radio252345.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if (track != null) {
        this.radio.trackInfoArtist = track.artist;
        this.radio.trackInfoAlbum = track.album;
        this.radio.trackInfoYear = track.year;
      } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }
      // The Shoutcast field is blanked in both cases.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio252345.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      // access$5400 runs only after showingTrackInfo is set to true.
      Radio252345.access$5400(this.radio);
      this.radio.showDialog(2);
    }
}
