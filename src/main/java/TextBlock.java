/*
 * Draws one string with Graphics, aligned around an anchor x with its baseline at y. Setters that
 * change size call layout(), which measures the text and fills bounds. Once wrap() has a positive
 * width, layout re-wraps the text into child TextBlocks, one per line, stacked around y. draw()
 * then paints those children instead of its own text.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock implements Drawable 
{
	private static Graphics g;

	private String text;
	/**
	 * Integer.MAX_VALUE means unwrapped: layout passes it to wrap, which then returns at once.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int textWidth = 0;
	private int textX = 0;
	private int yOffset = 0;
	private int spacing = 0;
	private int[] offset = new int[]{0, 0};
	private int baseline = 0;
	private int descent = 0;
	/**
	 * Left, top, width and height relative to the anchor, padding included; both getters return
	 * this array itself.
	 */
	private int[] bounds = new int[4];

	// Default values
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int[] defaultColor = GameCanvas.colorWhite;
	public static int defaultAlign = 2; // center
	public static int[] defaultPadding = new int[]{0, 0, 0, 0};
	public static int defaultLineGap = 0;

	// Current values
	private Font font = defaultFont;
	private int[] color = defaultColor;
	/**
	 * 1 is right, 2 is center, any other value is left.
	 */
	private int align = defaultAlign;
	private int lineGap = defaultLineGap;
	private int[] padding = defaultPadding;
	private int[] background = null;
	private Vector children;
	private int lineLimit = Integer.MAX_VALUE;

	public TextBlock(String text)
	{
		this.text = text;
		layout();
	}

	public void setAlign(int align) 
	{
		this.align = align;
		layout();
	}
	
	public void setFont(Font font) 
	{
		this.font = font;
		layout();
	}

	/**
	 * Children take the new color too, so every line of a wrapped block changes; the background
	 * needs no propagation because only the parent paints it.
	 */
	public void setColor(int[] color) 
	{
		this.color = color;
		if(children != null)
		{
			final Enumeration e = children.elements();
			while(e.hasMoreElements())
			{
				((TextBlock)(e.nextElement())).setColor(color);
			}
		}
	}

	public void setBackground(int[] color) 
	{
		background = color;
	}

	public final boolean draw(Graphics g, int x, int y)
	{	
		TextBlock.g = g;		
		if(background != null)
		{
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0] + offset[0], y + bounds[1] + offset[1], bounds[2], bounds[3]);
		}
		// Each child is drawn at the same anchor because its yOffset already places its line.
		if(children == null)
		{			
			g.setFont(font);
			g.setColor(color[0], color[1], color[2]);
			g.drawString(text, x + textX + offset[0], y + yOffset + offset[1], Graphics.LEFT | Graphics.BASELINE);
		}
		else
		{
			final Enumeration e = children.elements();
			while(e.hasMoreElements())
			{
				((TextBlock)(e.nextElement())).draw(g, x, y);
			}
		}
		return(true);
	}

	public int[] getBounds()
	{
		return(bounds);
	}

	public int[] getHitBounds() 
	{
		return(bounds);
	}

	private void layout()
	{
		textWidth = font.stringWidth(text);
		final int height = font.getHeight();
		baseline = font.getBaselinePosition();
		descent = height - baseline;
		switch(align) 
		{
		case 1: // right
			textX = 0 - textWidth;
			break;
		case 2: // center
			// Center keeps the width even: a 41 pixel string gives textX -20 and textWidth 40.
			textX = 0 - textWidth / 2;
			textWidth = textX * -2;
			break;
		default:
			textX = 0;
			break;	
		}
		bounds[0] = textX - padding[1]; // left
		bounds[1] = 0 - baseline - padding[0]; // top
		bounds[2] = textWidth + padding[1] + padding[3]; // width
		bounds[3] = baseline + descent + padding[0] + padding[2]; // height 
		// Re-wraps with the stored width, so a font, align or padding change keeps a wrapped block
		// wrapped.
		wrap(maxWidth);
	}

	public void setPadding(int[] padding) 
	{
		this.padding = padding;
		layout();
	}

	public void wrap(int maxWidth)
	{
		// A zero, negative or unbounded width, or empty text, keeps a single line and the old
		// maxWidth.
		if((maxWidth <= 0) || (maxWidth == Integer.MAX_VALUE) || (text.equals("")))
		{
			return;
		}	
		this.maxWidth = maxWidth;
		children = new Vector();
		StringBuffer line = new StringBuffer();
		Vector words = new Vector();	
		// Splits on single spaces, so each extra space yields an empty word, and a line break
		// counts only when spaces surround it.
		for(int i = 0; i < text.length(); i++)
		{
			// build the words
			StringBuffer word = new StringBuffer();
			while((i < text.length()) && (text.charAt(i) != ' '))
			{
				word.append(text.charAt(i));
				i++;
			}
			words.addElement(word.toString());
		}

		Enumeration e = words.elements();
		String word = e.nextElement().toString();
		while(true)
		{
			// add the word to the line while it fits (an empty line always takes it)
			if((font.stringWidth(line + " " + word) < this.maxWidth) || (line.length() == 0))
			{
				// Each line text therefore starts with a space.
				line.append(' ');
				line.append(word);
				if(e.hasMoreElements())
				{
					// explicit line breaks close the current line
					for(word = e.nextElement().toString(); word.equals("\n"); word = e.nextElement().toString())
					{
						children.addElement(new TextBlock(line.toString()));
						line = new StringBuffer(" ");
						if(!e.hasMoreElements())
						{
							break;
						}
					}
					if(word != null)
					{
						continue;
					}
				}
				else
				{
					word = null; // no more words
				}
			}
			children.addElement(new TextBlock(line.toString()));
			if(word == null)
			{
				break;
			}
			line = new StringBuffer();
		}
		final int lineHeight = baseline + descent + lineGap;
		// Lines are centered vertically on the anchor: three lines of height 20 get baselines at
		// -30, -10 and 10.
		int y = 0 - lineHeight * children.size() / 2;
		// children textBlocks will be set for correct wrapping
		final Enumeration f = children.elements();
		while(f.hasMoreElements())
		{
			final TextBlock t = ((TextBlock)(f.nextElement()));
			t.setYOffset(y);
			// setFont and setAlign make each child lay itself out; its maxWidth stays unbounded,
			// so a child never wraps.
			t.setFont(font);
			t.setAlign(align);
			t.setColor(color);
			y += lineHeight;
		}
		// set the bounds
		switch(align)
		{
		case 1: // right
			bounds[0] = 0 - this.maxWidth;
			break;
		case 2: // center
			bounds[0] = 0 - this.maxWidth / 2;
			break;
		default:
			bounds[0] = 0;
			break;
		}
		bounds[0] = bounds[0] - padding[1]; // left
		bounds[1] = 0 - lineHeight * children.size() / 2 - baseline - padding[0]; // top
		// The width is the wrap width, not the widest line, so the background covers the full
		// column.
		bounds[2] = this.maxWidth + padding[1] + padding[3]; // width
		bounds[3] = lineHeight * children.size() + padding[0] + padding[2]; // height
		// apply the offsets to the children
		applyOffset();
	}

	private void setOffset(int x, int y)
	{
		offset[0] = x;
		offset[1] = y;
	}

	public void setYOffset(int offset) 
	{
		yOffset = offset;
	}

	private void applyOffset() 
	{
		if(children == null)
		{
			return;
		}
		final Enumeration e = children.elements();
		while(e.hasMoreElements())
		{
			final TextBlock t = ((TextBlock)(e.nextElement()));
			t.setOffset(offset[0], offset[1]);
		}
	}
}
