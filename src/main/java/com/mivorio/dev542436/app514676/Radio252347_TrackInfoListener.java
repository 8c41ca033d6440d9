/*
 * Fills the owner's track info fields from a lookup result for one item, then shows dialog 2,
 * after first removing dialog 3 and clearing the pending task.
 */
package com.mivorio.dev542436.app514676;

 final class Radio252347_TrackInfoListener
   implements TrackInfoListener
 {
   final Radio252347 owner;
   final AudioItem item;

   Radio252347_TrackInfoListener(Radio252347 owner, AudioItem item)
   {
     this.owner = owner;
     this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
     owner.removeDialog(3);
     owner.clearTrackInfoTask();
     owner.trackInfoTitle = item.title;
     // A null result leaves artist, album and year empty; title and description always come from
     // the item.
     if (trackInfo != null)
     {
       owner.trackInfoArtist = trackInfo.artist;
       owner.trackInfoAlbum = trackInfo.album;
       owner.trackInfoYear = trackInfo.year;
     }
     else
     {
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
     }
     owner.trackInfoShoutcast = "";
     owner.trackInfoDescription = item.description;
     owner.updateTrackInfo();
     owner.showingTrackInfo = true;
     // Unlike ShowTrackInfoRunnable, the timeout is reset here after the flag is set, not right
     // after the task is cleared.
     owner.resetTrackInfoTimeout();
     owner.showDialog(2);
   }
 }
