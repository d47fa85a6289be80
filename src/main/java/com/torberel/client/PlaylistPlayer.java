/*
 * Plays a list of audio files in order on its own thread, decoding each one to 16-bit signed PCM
 * and writing it to a newly opened sound line. Callers add files by absolute path, and the first
 * play() call starts the thread; later calls toggle pause, which stops or restarts the line while
 * playStream polls every 100 ms. setVolume maps 0-100 to the line's master gain. stopPlayback
 * clears running, so both the write loop and the playlist loop end.
 */
package com.torberel.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

@SuppressWarnings("all")
public class PlaylistPlayer extends Thread {
	/**
	 * Holds absolute path strings; removeFile matches by the same path form.
	 */
	private ArrayList playlist = new ArrayList();
	private volatile boolean playing = false;
	private SourceDataLine line;
	private AudioInputStream stream;
	private int index;
	private boolean looping = false;
	/**
	 * Starts true so run makes at least one pass even when looping is off.
	 */
	private boolean restart = true;
	private volatile boolean active = true;
	private volatile boolean running = true;
	private int volume = 100;
	private boolean muted = false;
	private boolean paused = false;

	public PlaylistPlayer() {
	}

	/**
	 * Starts the player thread, or toggles pause once it has been started.
	 */
	public void play() {
		// A Thread can be started only once, so once it has been started every later call toggles
		// pause instead of restarting, also after the thread has ended.
		if(getState() == Thread.State.NEW) {
			playing = true;
			this.start();
		} else {
			togglePause();
		}

	}

	public boolean toggleMute() {
		if (muted) {
			muted = false;
			setVolume(volume);
		} 
		else {
			muted = true;
			setVolume(volume);
		}
		return muted;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void togglePause() {
		if(line == null)
			return;
		
		if(!paused) {
			playing = false;
			line.stop();
			paused = true;
		}
		else {
			playing = true;
			line.start();
			paused = false;
		}
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * Stores the volume (0-100) and applies it to the line's master gain while playing.
	 */
    public void setVolume(int volume) {
    	// Before a line exists the value is only stored; playStream applies it once a line is
    	// open.
    	if(!playing || line == null) {
			this.volume = volume;
			return;
		}
			
        FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);

    	// Stored before clamping, so getVolume returns the value as it was given.
    	this.volume = volume;
    	if(volume<0)
    		volume = 0;
    	else if(volume>100)
    		volume = 100;

    	// Maps 0..100 to -50..0 dB with integer halving: 100 gives 0, 41 gives (50-20)*-1 = -30,
    	// and 0 gives -50.
    	float value = (50-(volume/2))*-1;
		if(muted)
			gain.setValue(-50);
		else
			gain.setValue(value);
    }

	public void stopPlayback() {
		try {
			// A paused player is unpaused first, so the line is running again before resetState
			// ends the write loops.
			if(paused)
				this.togglePause();
			resetState();
		} catch(Exception e) { e.printStackTrace(System.out); }
	}

	public void addFile(File f) {
		playlist.add(f.getAbsolutePath());
	}

	public void removeFile(File f) {
		playlist.remove(f.getAbsolutePath());
	}

	private void resetState() {
		looping = false;
		running = false;
		playing = false;
		// An index past the end ends run's inner loop and makes getCurrentFile return null.
		index = playlist.size();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public String getCurrentFile() {
		if(index >= playlist.size())
			return null;
		return (String)playlist.get(index);
	}

	/**
	 * Writes the stream to a newly opened line until it ends or playback is stopped.
	 */
	private void playStream(AudioFormat af, AudioInputStream ais) throws java.io.IOException, LineUnavailableException {
		byte[] buffer = new byte[4096];
		line = openLine(af);
		this.setVolume(volume);
		if (line != null) {
			line.start();
			int got = 0, wrote = 0;
			line.start();
			try {
			// The outer loop survives pauses: while playing is false the inner loop is skipped,
			// and the thread polls every 100 ms until it is resumed or stopped.
			while (got != -1 && active && running) {
				while(playing && got != -1 && running) {		    
					got = ais.read(buffer, 0, buffer.length);
					if (got != -1) {
						line.write(buffer, 0, got);
					}
				}
				synchronized(this) {
					try { wait(100); }
					catch (InterruptedException e) {
					}
				}		    
			}
			} finally {
				// Drains, stops and closes the line and the stream however the loop ends,
				// including on a read or write failure.
				line.drain();
				line.stop();
				line.close();
				ais.close();
			}
		}
	}

	static Class sourceDataLineClass;
	private SourceDataLine openLine(AudioFormat af) throws LineUnavailableException {
		// The line class is looked up once and cached in the static field.
		Class lineClass = sourceDataLineClass;
		if (lineClass == null) {
			try {
				lineClass = (sourceDataLineClass = Class
						.forName("javax.sound.sampled.SourceDataLine"));
			} catch (ClassNotFoundException classnotfoundexception) {
				throw new NoClassDefFoundError(classnotfoundexception
						.getMessage());
			}
		}
		DataLine.Info info = new DataLine.Info(lineClass, af);
		SourceDataLine openedLine = (SourceDataLine) AudioSystem
		.getLine(info);
		openedLine.open(af);
		return openedLine;
	}

	public void run() {
		if(playlist.size()>0) {
			// restart forces the first pass; further passes happen only while looping and running
			// are both true.
			while((looping || restart) && running) {
				restart = false;
				index = 0;
				int fails = 0;
				while(index < playlist.size() && running) {
					AudioInputStream audioInputStream = null;
					try {
						audioInputStream = AudioSystem.getAudioInputStream(
								new File((String)playlist.get(index))
						);

						AudioFormat audioFormat = audioInputStream.getFormat();
						// The frame size is two bytes per channel and the frame rate equals the
						// sample rate, so stereo at 44100 Hz gives 4-byte frames at 44100 frames
						// per second; false means little-endian.
						AudioFormat decodedAudioFormat = new AudioFormat(
								AudioFormat.Encoding.PCM_SIGNED,
								audioFormat.getSampleRate(),
								16,
								audioFormat.getChannels(),
								audioFormat.getChannels()*2,
								audioFormat.getSampleRate(),
								false
						);
						stream = AudioSystem.getAudioInputStream(decodedAudioFormat, audioInputStream);

						playStream(decodedAudioFormat, stream);
						
						// When active was cleared, it is set again, this pass ends, and restart
						// makes the outer loop run another pass.
						if(!active) {
							active=true;
							index = playlist.size();
							restart = true;
						}
						audioInputStream.close();
						
					} catch (LineUnavailableException e) {
						e.printStackTrace();
						fails++;
					} catch (UnsupportedAudioFileException e) {
						e.printStackTrace();
						fails++;
					} catch (IOException e) {
						e.printStackTrace();
						fails++;
					} finally {
						// The index always advances, so a failed file is skipped rather than
						// retried.
						index++;
						if(audioInputStream != null) {
							try { audioInputStream.close(); } catch (IOException e) { }
						}
					}
				}
				// If every file in the pass failed, playback stops instead of looping forever over
				// unplayable files.
				if(fails == playlist.size()) 
					running=false;
			}
		}
	}
}
