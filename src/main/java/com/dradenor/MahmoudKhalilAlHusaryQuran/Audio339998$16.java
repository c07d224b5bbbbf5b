package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results to the outer activity and keeps only some error messages.
 */
final class Audio339998$16
  implements Downloader.DownloadListener2
{
  final Audio339998 outer;
  final AudioItem item;

  Audio339998$16(Audio339998 paramAudio339998, AudioItem paramAudioItem)
  {
    this.outer = paramAudio339998;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult)
  {
    Audio339998.access$2900(this.outer, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastHtml = paramString;
  }
}
