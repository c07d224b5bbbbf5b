package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results to the outer activity and keeps only some error messages.
 */
final class Audio339998DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339998 outer;
  final AudioItem item;

  Audio339998DownloadListener(Audio339998 paramAudio339998, AudioItem paramAudioItem)
  {
    this.outer = paramAudio339998;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.outer.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastHtml = paramString;
  }
}
