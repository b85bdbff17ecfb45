/*
 * Plays a voice clip through MusicPlayer, taking either a file path or a key that the CacheManager
 * maps to a cached file, and downloads the file first when it isn't cached. An optional SeekBar
 * gets the clip length as its maximum. A DelayThread then sends a tick every 200 ms to the
 * handler, which copies the current position into the bar, and lifting a finger from the bar seeks
 * while playing. stop clears the path, ends the ticker and resets the bar, and release also frees
 * the player.
 */
package com.brilarix.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.brilarix.JApplication;
import com.brilarix.cache.CacheManager;
import com.brilarix.utils.MusicPlayer;

import java.io.File;

public class VoicePlayer
{
	private static final String TAG = VoicePlayer.class.getSimpleName();
	
	private Context mContext;
	private MusicPlayer mPlayer;
	private SeekBar mSeekBar;
	private DelayThread mDelayThread;
	private String mPath;  //current playing url or absolute path
	private VoicePlayerCompletionListener mVoicePlayerCompletionListener;
	
	public interface VoicePlayerCompletionListener
	{
		public void onComplete();
	}
	
	public void setCompletionListener(VoicePlayerCompletionListener listener)
	{
		mVoicePlayerCompletionListener = listener;
	}
	
	public VoicePlayer(Context context)
	{
		mContext = context;
		mPlayer = new MusicPlayer();
	}
	
	public void play(String path, SeekBar sb)
	{
		if (path == null) return;
		
		if (mPlayer.isPlaying())
			stop();
		
		mSeekBar = sb;
		mPath = path;
		
		File cacheFile = null;
		// A value containing a path separator is read as a local file and never downloaded;
		// anything else is a cache key.
		if (mPath.contains(File.separator))
		{
			cacheFile = new File(mPath);
		}
		else
		{
			cacheFile = JApplication.mApp.getCacheManager().getCacheFile(mPath);
			// On a cache miss this call plays nothing; the download callback starts playback
			// later.
			if (cacheFile == null || !cacheFile.exists())
				download(mPath);
		}
		
		if (cacheFile != null && cacheFile.exists())
			start(cacheFile.getAbsolutePath());
	}
	
	private void download(final String path)
	{
		JApplication.mApp.getCacheManager().downloadVoice(mContext, path, new CacheManager.DownloadListener() {
			
			@Override
			public void onComplete(byte[] data)
			{
				Log.d(TAG, "complete");
				// Plays only if this path is still the requested one and nothing is playing, so a
				// later play() or stop() takes precedence over a finished download.
				if (!path.equals(mPath) || mPlayer.isPlaying()) return;
				File file = JApplication.mApp.getCacheManager().getCacheFile(path);
				if (file == null || !file.exists()) return;
				start(file.getAbsolutePath());
			}
			
			@Override
			public void onFailure()
			{
				Log.d(TAG, "onFailure");
			}
		});
	}
	
	private void start(String path)
	{
		mPlayer.setDataSource(path);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				Log.d(TAG, "complete");
				if (mDelayThread != null)
					mDelayThread.setStop();
				if (mVoicePlayerCompletionListener != null)
					mVoicePlayerCompletionListener.onComplete();
			}
		});
		
		if (mSeekBar != null)
		{
			// The bar's max is the player's duration, so its progress values are positions in the
			// same units that seekTo takes.
			mSeekBar.setMax(mPlayer.getDuration());
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					if (mPlayer != null && mPlayer.isPlaying())
						mPlayer.seekTo(seekBar.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					
				}
			});
			// The ticker is started only when there is a bar to update.
			mDelayThread = new DelayThread(200);
			mDelayThread.start();
		}
		mPlayer.start();
	}
	
	public void stop()
	{
		if (mPlayer.isPlaying()) mPlayer.stop();
		mPath = null;
		
		if (mDelayThread != null)
		{
			mDelayThread.setStop();
			mDelayThread = null;
		}
		if (mSeekBar !=  null)
		{
			// Resetting max and progress leaves the bar empty for the next clip, and dropping the
			// reference stops the handler from updating it.
			mSeekBar.setMax(0);
			mSeekBar.setProgress(0);
			mSeekBar = null;
		}
	}
	
	public void release()
	{
		stop();
		mPlayer.release();
	}
	
	public boolean isPlaying(String path)
	{
		// isPlaying() is checked first, so mPath (null until the first play() and after stop()) is
		// never read while idle.
		return mPlayer.isPlaying() && mPath.equals(path);
	}
	
	public boolean isPlaying()
	{
		return mPlayer.isPlaying();
	}
	
	public int getDuration()
	{
		return mPlayer.getDuration();
	}
	
	public void seekTo(int progress)
	{
		mPlayer.seekTo(progress);
	}
	
	public int getCurrentPosition()
	{
		return mPlayer.getCurrentPosition();
	}
	
	// 主线程
	Handler handler = new Handler()
	{
		// Each tick reads the position again; the null checks cover ticks that arrive after stop()
		// has dropped the bar.
		public void handleMessage(Message msg)
		{
			if (mPlayer != null && mSeekBar != null)
			{
				mSeekBar.setProgress(mPlayer.getCurrentPosition());
			}
		}
	};
	
	class DelayThread extends Thread
	{
		int milliseconds;
		boolean stop = false;
		
		public DelayThread(int i)
		{
			milliseconds = i;
		}
		
		public void setStop()
		{
			stop = true;
			handler.removeCallbacks(this);
		}
		
		@Override
		public void run()
		{
			// Loops until setStop, posting one message per interval; an interrupt only cuts that
			// sleep short.
			while (!stop)
			{
				try
				{
					sleep(milliseconds);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}
	}

}
