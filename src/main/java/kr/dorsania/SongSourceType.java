/*
 * Lists the song sources with the integer seq carried by MusicInfo.songSourceType and the server
 * reply, plus whether each is streamed; getType scans the values to map a seq back and gives None
 * for any seq not listed.
 */
package kr.dorsania;

public enum SongSourceType {

	None(-1,false),
	CyBGM(0, true),
	SoundCloud(1, true),
	Blayer(2, true),
	ZZZIRingTone(97, false),
	InnerRingTone(98, false),
	InnerMp3(99,false);

	private int seq;
	private boolean stream;

	SongSourceType(int seq,boolean stream) {
		this.seq = seq;
		this.stream = stream;
	}

	public int getSeq() {
		return seq;
	}

	public boolean getIsStream() {
		return stream;
	}

	public static SongSourceType getType(int seq) {

		SongSourceType[] songSourceTypes = SongSourceType.values();

		for (SongSourceType songSourceType : songSourceTypes) {
			if (songSourceType.getSeq() == seq) {
				return songSourceType;
			}
		}

		return None;
	}

}
