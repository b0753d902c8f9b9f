/*
 * Builds a table of smiley images and the words that stand for them from packed records. convert
 * scans a script byte by byte. It copies control bytes with their parameters and spaces as they
 * are. Each space-separated word is passed to trySmile, which writes either an image marker or the
 * word unchanged.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SmileSet
{
	/**
	 * Each entry starts with the image index, low byte then high byte, followed by the bytes of
	 * one word that stands for that image.
	 */
	public byte[][] m_aSmile = null;
	public Image[] m_aImage = null;
	public boolean valid = false;

	public SmileSet(byte[][] aSmiles)
	{
		if (aSmiles != null)
		{
			valid = true;
			try
			{
				Vector vcRecords = new Vector();
				int i, iSmile, iLength, iLeft;
				byte ab[], abSmiles[];

				iLength = aSmiles.length;
				m_aImage = new Image[iLength];
				for (i = 0; i < iLength; i++)
				{
					ab = aSmiles[i];
					iLeft = ab.length;
					ByteArrayInputStream stream = new ByteArrayInputStream(ab);
					// The byte count allows 2 bytes for the image length, then the image bytes,
					// then a run of words, each counted as a 1-byte length plus its bytes.
					iSmile = K.m_(stream);
					iLeft -= 2;
					ab = new byte[iSmile];
					stream.read(ab, 0, ab.length);
					iLeft -= ab.length;
					m_aImage[i] = Image.createImage(ab, 0, ab.length);
					while (iLeft > 0)
					{
						// parse substitutions & put Image link
						iSmile = K.n_(stream);
						iLeft--;
						abSmiles = new byte[iSmile + 2];
						abSmiles[0] = (byte)(i & 0xFF);
						abSmiles[1] = (byte)((i >>> 8) & 0xFF);
						stream.read(abSmiles, 2, iSmile);
						iLeft -= iSmile;
						vcRecords.addElement(abSmiles);
					}
				}
				iLength = vcRecords.size();
				// A set with no substitution words is marked invalid and leaves m_aSmile null.
				if (iLength == 0)
				{
					valid = false;
					return;
				}
				m_aSmile = new byte[iLength][];
				vcRecords.copyInto(m_aSmile);
			}
			catch (Exception e)
			{
				valid = false;
			}
		}
	}

	public Image getImage(int iNumber)
	{
		// Numbers past the end of the table give null.
		if (iNumber < m_aImage.length)
			return m_aImage[iNumber];
		return null;
	}

	// replaces smile words with an escape code and the image index,
	// control chars and their parameters are copied unchanged
	public byte[] convert(byte[] abScript)
	{
		boolean bLexStart = true;
		int iWord = -1;				// word start to check
		int i = 0, j;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		while (i < abScript.length)
		{
			j = abScript[i] & 0xFF;
			if (j < 0x20)
			{
				if (iWord != -1)
					trySmile(abScript, iWord, i - iWord, stream);
				bLexStart = true;
				iWord = -1;
				// store control char inline, return to scanning
				stream.write(j); i++;
				// writeParam returns the index after the control's parameters, so parameter bytes
				// are never read as the start of a word.
				i = Formatter.writeParam((byte)j, abScript, i, stream);
			}
			else
			{
				if (j == ' ')
				{
					// keep space inline, back to scanning
					if (iWord != -1)
					{
						trySmile(abScript, iWord, i - iWord, stream);
						iWord = -1;
					}
					bLexStart = true;
				}
				else if (bLexStart && iWord == -1)
				{
					iWord = i;
					bLexStart = false;
				}
				// outside a word, store inline
				if (iWord == -1)
					stream.write(j);
				i++;
			}
		}
		if (iWord != -1)
			trySmile(abScript, iWord, i - iWord, stream);
		return stream.toByteArray();
	}

	private void trySmile(byte[] abInp, int iWord,
		int iLength, ByteArrayOutputStream stream)
	{
		if (iLength == 0)
			return;
		byte abWord[] = new byte[iLength];
		System.arraycopy(abInp, iWord, abWord, 0, iLength);
		byte abTemp[];

		for (int j = 0; j < m_aSmile.length; j++)
		{
			abTemp = m_aSmile[j];
			if (isEq(abWord, abTemp))
			{
				// store smile marker & image index
				stream.write(12);
				stream.write(abTemp[0]);
				stream.write(abTemp[1]);
				return;
			}
		}
		stream.write(abWord, 0, iLength);
	}

	// ASCII bytes must match exactly, others only in their low 5 bits
	private boolean isEq(byte abWord[], byte abTemp[])
	{
		// A stored entry carries 2 index bytes before the word, so a match needs lengths that
		// differ by exactly 2.
		if (abWord.length + 2 != abTemp.length)
			return false;
		byte a, b;
		for (int i = 0; i < abWord.length; i++)
		{
			a = abWord[i];
			b = abTemp[i + 2];
			if ((a & 0x80) == 0)	// ascii
			{
				if (a != b)
					return false;
			}
			else
			{
				if ((b & 0x80) == 0)
					return false;
				if ((a & 0x1F) != (b & 0x1F))
					return false;
			}
		}
		return true;
	}
}	// EOC
