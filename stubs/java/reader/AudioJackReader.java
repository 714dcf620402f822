// Stand-in for an audio-jack card reader (a device): plugged into the AudioJack seam, it takes the phone's link frames as bytes, without modulation.
package reader;

import android.content.Context;
import android.media.AudioManager;

import com.dorsaza.robert.comm.link.AudioJack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An audio-jack card reader: each data frame of the phone is acknowledged with an 'A' frame
 * numbered one after it, and a complete data message is answered with a data frame; 'P', 'C' and
 * 'S' messages are answered with a frame of the same type. Plugging it also tells the phone that a
 * headset is in the jack.
 */
public class AudioJackReader extends AudioJack {

	public final ReaderLink link = new ReaderLink();
	private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<byte[]>();

	public void plug(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		AudioJack.plugged = this;
	}

	public void unplug(Context context) {
		AudioJack.plugged = null;
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
	}

	@Override
	public void play(byte[] frame) {
		byte type = frame[1];
		if (type == 'A' || type == 'N' || frame.length < 8) {
			return;
		}
		int number = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
		int status = link.add(frame);
		if (status == ReaderLink.BAD_FRAME) {
			if (type == 'D') {
				toPhone.add(ReaderLink.frame((byte) 'N', number + 1, null));
			}
			return;
		}
		if (type == 'D') {
			toPhone.add(ReaderLink.frame((byte) 'A', number + 1, null));
		}
		if (status != ReaderLink.COMPLETE) {
			return;
		}
		if (type == 'D') {
			byte[] answer = link.answer(link.message());
			if (answer != null) {
				toPhone.add(link.nextFrame(type, answer));
			}
		} else {
			toPhone.add(link.nextFrame(type, link.message()));
		}
	}

	@Override
	public byte[] record(long timeout) {
		try {
			return toPhone.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
