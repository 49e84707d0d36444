/*
 * Records microphone voice into one fixed AMR file in the engine's writable folder, plays audio
 * files back, and reports to Lua callbacks, always posted to the GL thread. One lazily created
 * instance holds the recorder, player, start time and saved music volume, and the recorder and
 * player methods lock on it. Init must supply the activity first, since callbacks, playback and
 * volume control use it. Music is muted while recording and restored on stop or on a failed start.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Audio {
	private MediaRecorder mediaRecorder;

	private MediaPlayer mediaPlayer;

	private Cocos2dxActivity cc2dx;

	/**
	 * Stays 0 until the first successful start; stopRecordVoice reports no duration while it is 0.
	 */
	private long recordTimeStamp = 0;

	/**
	 * Music volume saved by setMusicMute before muting, written back on unmute.
	 */
	private int currMusicVolume = 0;

	private final String outputFilePath;

	// singleton variable
	private static Audio instance;

	private Audio() {
		String filename = "record_audio.amr";
		String path = Cocos2dxHelper.getCocos2dxWritablePath();
		if (path.endsWith("/")) {
			outputFilePath = path + filename;
		} else {
			outputFilePath = path + "/" + filename;
		}
	}

	public synchronized static Audio getInstance() {
		if (instance == null) {
			instance = new Audio();
		}
		return instance;
	}

	public void Init(Cocos2dxActivity context) {
		cc2dx = context;
	}

	// start recording voice and call callback with 'start' status
	public void startRecordVoice(final int luaFunc) {
		synchronized (this) {
			// Releases a previous recorder so only one holds the microphone. stop() throws if it
			// never started; that is logged and the recorder is still released.
			if (mediaRecorder != null) {
				try {
					mediaRecorder.stop();
					mediaRecorder.reset();
					mediaRecorder.release();
					mediaRecorder = null;
				} catch (Exception e) {
					Log.e("record", "restart", e);
					mediaRecorder.release();
				}
			}

			// initialize Media-Recorder
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs source, then output format, then encoder, then the output file,
			// all before prepare; reordering these throws IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// remove current output file if exist
			File file = new File(outputFilePath);
			if (file.exists() == true) {
				file.delete();
			}

			// start recording audio-voice
			mediaRecorder.setOutputFile(outputFilePath);
			mediaRecorder.setMaxFileSize(1024 * 1024);

			try {
				setMusicMute(true);
				mediaRecorder.prepare();
				mediaRecorder.start();
				// Taken after start so prepare time is not counted in the reported duration.
				recordTimeStamp = System.currentTimeMillis();

				cc2dx.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, "start");
					}
				});
			} catch (Exception e) {
				Log.e("record", "prepare", e);
				try {
					mediaRecorder.stop();
					mediaRecorder.reset();
					mediaRecorder.release();
				} catch (Exception err) {

				}
				mediaRecorder = null;

				// call callback-handler
				cc2dx.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, "fail");
					}
				});
				setMusicMute(false);
			}
		}
	}

	// stop recording voice and return (duration & outputFile) for callback
	public void stopRecordVoice(final int sendResult, final int luaFunc) {
		synchronized (this) {
			if (mediaRecorder == null) {
				return;
			}
			// Unmuted before stopping, so music returns even if stop throws.
			setMusicMute(false);
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;

				if (sendResult >= 1 && recordTimeStamp > 0) {
					// Example: 2340 ms elapsed gives 2.34, sent as 2.3, a comma and the output
					// path; under 1 second nothing is sent and the file stays.
					float time = (System.currentTimeMillis() - recordTimeStamp) / 1000.0f;
					if (time < 1) {
						return;
					}

					// Locale.US keeps a dot as the decimal mark, so locales that use a comma
					// cannot add a second comma to the string.
					final String param = String.format(Locale.US, "%.1f,%s", time, outputFilePath);
					cc2dx.runOnGLThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, param);
						}
					});
				}
			} catch (Exception e) {
				Log.e("record", "stop", e);
				try {
					mediaRecorder.reset();
					mediaRecorder.release();
				} catch (Exception err) {

				}
				mediaRecorder = null;
			}
		}
	}

	// play record voice
	public synchronized void playRecordVoice(String filePath) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			// MediaPlayer.create returns null when it cannot open the source; the next call then
			// throws, and the catch leaves mediaPlayer null.
			mediaPlayer = MediaPlayer.create(cc2dx, Uri.parse(filePath));
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// Releases the player when playback finishes and clears the field, so the next
				// call does not stop an already released player.
				public void onCompletion(MediaPlayer mp) {
					try {
						mp.release();
						mediaPlayer = null;
					} catch (Exception e) {
					}
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("player", "start", e);
			try {
				mediaPlayer.release();
			} catch (Exception err) {

			}
			mediaPlayer = null;
		}
	}

	// broadcast volume to callback function
	private boolean broadcastAmplitude(final int luaFunc) {
		synchronized (this) {
			if (mediaRecorder == null) {
				// Without a recorder, Lua receives complete instead of a level.
				cc2dx.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, "complete");
					}
				});
				return false;
			}

			// request and get current volume
			float volume = 0;
			try {
				// Maps amplitude to 0..1 with 2000 as full scale: 1000 gives 0.5, 5000 is clamped
				// to 1.0; on error the value stays 0.
				volume = mediaRecorder.getMaxAmplitude() / 2000.0f;
				if (volume > 1.0f)
					volume = 1.0f;
			} catch (Exception e) {
				Log.e("record", "getMaxAmplitude", e);
			}

			// call lua callback-function to send current volume voice
			final String ret = Float.valueOf(volume).toString();
			cc2dx.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, ret);
				}
			});
			return true;
		}
	}

	private void setMusicMute(boolean isMusicMute) {
		try {
			AudioManager audioManager = (AudioManager) cc2dx.getSystemService(Context.AUDIO_SERVICE);
			if (isMusicMute == true) {
				// Only a nonzero volume is saved, so muting twice does not overwrite the stored
				// level with 0.
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (volume > 0)
					currMusicVolume = volume;
			}

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (isMusicMute ? 0 : currMusicVolume), 0);
		} catch (Exception e) {

		}
	}

}
