/*
 * Draws up to nine signal-strength bars for the satellites in the source's registry, reading the
 * registry afresh on every paint. refresh only invalidates the item, and the form then repaints
 * it.
 */
package com.dranelix.gpsgate.ui.forms;

import com.dranelix.gps2.Satellite;
import com.dranelix.gps2.SatelliteRegistry;
import com.dranelix.gps.DataSource;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Satellite view that shows the most recently received signal to noise ratio
 * values as a bar chart.
 */

public class SatelliteView extends CustomItem 
{
	private static final Font FONT = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private DataSource source = null;
	private int width = 0;
	
	public SatelliteView(DataSource source, int width)
	{
		super("Satellite Info");
		this.source = source;
		this.width = width;
	}
	
	public void refresh()
	{
		invalidate();
	}
	
	protected int getMinContentWidth() 
	{
		return 0;
	}	
	
	protected int getMinContentHeight()
	{
		return 0;
	}
	
	protected int getPrefContentWidth(int height)
	{
		return width;
	}
	
	/**
	 * A fixed content height of 96 pixels; the width comes from the constructor, and InfoForm
	 * passes the form width.
	 */
	protected int getPrefContentHeight(int width)
	{
		return 96;
	}
	
	protected void paint(Graphics graphics, int width, int height)
	{
		SatelliteRegistry registry = (SatelliteRegistry)source.getValue(DataSource.KEY_SATELLITES);
		// With no registry the maximum is zero, so only the white background is drawn.
		Satellite[] satellites = (registry == null ? new Satellite[0] : registry.getSatellites());
		int maximum = Math.min(satellites.length,9);
		int separation = 2;
		// Space for one extra column is reserved: width 240 with nine columns gives (240 - 20) /
		// 10 = 22 pixels per column.
		int columnWidth = (width - (separation * (maximum + 1))) / (maximum + 1);
		int satelliteIndex = 0;
		
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, width, height);
		if(FONT != null)
			graphics.setFont(FONT);

		for(int i = 0;i < maximum;i++)
		{
			Satellite satellite = null;
			
			// Satellites with a ratio of zero or less are skipped, so a column may show a later
			// satellite; once the array runs out, the column draws a zero-height bar labelled "-".
			while(satelliteIndex < satellites.length && satellite == null)
			{
				if(satellites[satelliteIndex].getSignalToNoiseRatio() > 0)
					satellite = satellites[satelliteIndex];
				satelliteIndex++;
			}
			
			int percentage = (satellite == null ? 0 : satellite.getSignalToNoiseRatio());
			int x = (columnWidth * i) + (separation * (i + 1));
			// The ratio is treated as a percentage of the height: ratio 40 at height 96 gives 38.4
			// pixels, truncated to 38 for the bar.
			double pixelHeight = (height / 100d) * percentage;
			int baseline = graphics.getFont().getBaselinePosition() + 4;
			String label = (satellite == null ? "-" : String.valueOf(satellite.getNumber()));
			
			graphics.setColor(170,204,255);
			// The bar's bottom sits at height - baseline - 2, above the label, which is drawn
			// top-anchored at height - baseline.
			graphics.fillRect(x,(int)Math.floor(height - pixelHeight - baseline - 2),columnWidth,(int)pixelHeight);
			graphics.setColor(0,0,0);
			graphics.drawString(label,x + columnWidth / 2,height - baseline,Graphics.TOP|Graphics.HCENTER);
		}
	}
}
