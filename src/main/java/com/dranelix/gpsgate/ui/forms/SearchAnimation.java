package com.dranelix.gpsgate.ui.forms;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Search animation class that cycles between a number of images
 * in order to present the user with some visual feedback that an
 * operation is in progress.
 */

public class SearchAnimation extends Thread
{
	/**
	 * Thread that cycles frames every 500 ms until stopAnimation is called.
	 */
	private String[] frames = null;
	private int frameIndex = 0;
	private boolean running = false;
	private boolean started = false;
	private ImageItem imageItem = null;
	
	public SearchAnimation(ImageItem imageItem, String frames[])
	{
		this.imageItem = imageItem;
		this.frames = frames;
	}
	
	/**
	 * Guarded so repeated calls, also after stopAnimation, do not start the thread twice.
	 */
	public synchronized void start()
	{
		if(!started)
		{
			this.started = true;
			this.running = true;
			super.start();
		}
	}
	
	public synchronized void stopAnimation()
	{
		this.running = false;
		// Wakes the run loop from its wait so it exits without waiting out the delay.
		notifyAll();
	}
	
	public void run()
	{
		while(running)
		{
			if(running)
			{
				InputStream stream = null;
				
				// Advances before loading, so the first frame shown is index 1, wrapping to 0.
				frameIndex = (frameIndex + 1) % frames.length;
				
				try {
					stream = getClass().getResourceAsStream(frames[frameIndex]);
					
					if(stream != null)
						imageItem.setImage(Image.createImage(stream));
				}
				catch(IOException io) { }
				
				if(stream != null)
					try { stream.close(); } catch(IOException ioe) { }
			}
			
			synchronized(this)
			{
				// Rechecked under the lock so a stop made before this point is not followed by a
				// needless wait.
				if(running) {
					try {
						wait(500);
					}
					catch(InterruptedException ie) {
					}
				}
			}
		}
	}
}
