package com.brilarix;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.media.MediaRecorder;

/**
 * Stands in for the device's microphone and AMR encoder under Robolectric (whose MediaRecorder
 * writes nothing): stop() writes an AMR-NB file of silent 12.2 kbit/s frames, 50 a second, as
 * long as the recording ran.
 */
@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {
	private long started;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = System.currentTimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		long frames = (System.currentTimeMillis() - started) / 20;
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			byte[] frame = new byte[32];
			frame[0] = 0x3C;
			for (long i = 0; i < frames; i++) {
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
