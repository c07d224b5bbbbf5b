package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340080$18 implements Runnable {
	final Audio340080 outer;
	final AudioItem item;

	Audio340080$18(Audio340080 arg1, AudioItem arg2) {
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio340080.access$4700(outer);
		Audio340080.access$5000(outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio340080.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
