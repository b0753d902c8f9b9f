/*
 * Loads the packaged book resource into header, body and section records, then reads configuration
 * texts from it: hosts, URL path, app key and SMS prefix. If loading fails, getError returns a
 * fatal form with exit and repeat commands. erase resets the variables but keeps the message
 * entry, and initStyle shares one style through the app object.
 */
package city;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Catalog extends Content
{
	private boolean				m_loaded	= false;
	private String				m_sHost		= null;
	private String				m_sHostAlt	= null;
	private String				m_sUrl		= null;
	private Content				m_current	= this;
	public String				m_sSmsPrefix= null;

	public Catalog( Main main )
	{
		super( main );
		// All text reads below depend on a successful load; otherwise the fields keep their null
		// defaults.
		m_loaded = load();
		if( m_loaded )
		{
			vars = loadTable( 133 );

			m_sUrl = getText(153);
			m_sHostAlt = getText(152);
			m_sHost = getText(151);

			ExchangeThread.m_sAppKey = (getText(156) + '_' +getText(155) );
			m_sSmsPrefix = getText(154);

			if( m_sUrl == null )
			{
				m_sUrl = "/jC2book-1-11";
			}
			
			if(!app.m_settings.exists("OPTION"))
			{
				String s = getText(175);
				// A 16-character text is stored as the option value, and only when no OPTION
				// setting exists yet.
				if (s.length() == 16)
				{
					app.m_settings.setKpo(s);
				}
			}
		}
		app.m_styleDefault = new Style(this, null, false, null);
		if( app.m_settings.getKpStyle() != null )
		{
			app.m_styleKP = new Style(this, null, false, app.m_settings.getKpStyle());
		}
	}

	public void initStyle( )
	{
		// A shared style, once set, replaces this catalog's style before base initialisation;
		// otherwise the style set up by the base becomes the shared one.
		if( app.m_styleKP != null )
		{
			style = app.m_styleKP;
		}
		super.initStyle();
		if( app.m_styleKP == null )
		{
			app.m_styleKP = style;
		}
	}

	public void erase( Content r )
	{
		// The reset is skipped when r is this catalog or the content recorded last, so repeated
		// calls for the same content keep the variables.
		if( r != this && r != m_current )
		{
			Object msg = get("MESSAGE");

			vars = new Hashtable();

			put("MESSAGE", msg);

			flags = new int[4];
			m_current = r;
		}
	}

	public String getUrl( )
	{
		return m_sUrl;
	}

	public String getHost( )
	{
		// Mask 8 of the first option word selects the alternate host; a value of 9 has that bit
		// set, so m_sHostAlt is returned.
		return ((app.m_settings.m_aiOption[0] & 8) != 0) ? m_sHostAlt : m_sHost;
	}

	public Displayable getFatal( )
	{
		System.gc();
		Form form = new Form("\u041e\u0448\u0438\u0431\u043a\u0430");
		form.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u0443\u043d\u043a\u0442 \u041f\u041e\u0412\u0422\u041e\u0420 \u0438\u043b\u0438 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 (\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435) \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0437\u0430\u043d\u043e\u0432\u043e.");
		// A pending text is shown once, then cleared.
		if (null != Main.tempString) {
			form.append(new StringItem("!!!", null));
			form.append(Main.tempString);
			Main.tempString = null;
		}
		form.setCommandListener(app);
		form.addCommand(Main.exitCommand);
		form.addCommand(Main.repeatCommand);
		return form;
	}

	public Displayable getError( )
	{
		if( m_loaded )
		{
			return null;
		}
		return getFatal();
	}

	// Reads the layout of book.dat: header block, main block, then the section table.
	protected boolean load( )
	{
		InputStream in = null;
		try
		{
			int size = 0;
			boolean overlay =(app.m_settings.m_aiOption[1] & 0x100) != 0;
			in = getClass().getResourceAsStream("/data/book.dat");
			// header length: 2 bytes, or 4 bytes when the short form is zero
			int n = K.m_(in);
			// size tracks the absolute stream offset, so each StoredData records where its bytes
			// start; a 2-byte length of 10 gives header (2, 10), and the main block's length field
			// sits at offset 12.
			size += 2;
			if( n == 0 )
			{
				n = K.W_(in);
				size += 4;
			}
			m_header = new StoredData(size, n);
			K.skip(in, n);
			size += n;
			// main block: referenced by offset in overlay mode, otherwise loaded
			n = K.W_(in);
			size += 4;
			if( overlay )
			{
				body = new StoredData(size, n);
				K.skip(in, n);
			}
			else
			{
				byte[] a = new byte[ n ];
				K.E_(in, a);
				body = new StoredData(a);
				a = null;
			}
			size += n;
			// section table
			n = K.m_(in);
			size += 2;
			StoredData[] src = new StoredData[n];

			for (int i = 0; i < n; i++)
			{
				int m = K.W_(in);
				size += 4;
				src[i] = new StoredData(size, m);
				K.skip(in, m);
				size += m;
			}
			// An empty section table leaves contents unchanged.
			if( src.length > 0 )
			{
				contents = src;
			}
			loadPicts(null);
			return true;
		}
		catch(Exception e)
		{
		}
		finally
		{
			// Any exception while reading makes load return false, and close errors are ignored.
			try
			{
				in.close();
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}

	private void readFully( InputStream is, byte[] a ) throws Exception
	{
		int r = 0;
		for( int n = a.length; n > 0; )
		{
			r = is.read( a, a.length - n, n );
			n -= r;
		}
	}
}
