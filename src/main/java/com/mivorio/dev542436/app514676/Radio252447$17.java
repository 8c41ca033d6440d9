/*
 * Fallback that shows the track info dialog for one AudioItem with only its title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev542436.app514676;

final class Radio252447$17 implements Runnable {

    final Radio252447           radio;
    final AudioItem item;

    Radio252447$17(Radio252447 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissTrackInfoHandler();
        radio.deferUpdateHandlerTasks();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before notifyTrackInfo and showDialog(2) run, so both see the new
        // values.
        radio.notifyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
