package city;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one frame of a content: its picture list, the smile rows in _q and the dirty rectangle
 * gathered for the next repaint.
 */
public class FrameContext {
	public FrameContext _1 = this; 
	public FrameContext _2 = this;
	public Content _3 = null;
	public int frameId = 0;
	public int alternative = -1;
	public int m_iYss = 0;
	public int _7 = 0;
	public Cell backgroundCell = null;
	public Cell[] _9 = null;
	public Style _e9 = null;
	public byte[][] _q = null;
	public int[] keyActions = new int[13];
	public int[] keyExtras = new int[13];
	public Image[] keyImages = new Image[22]; //массив для изображений
	public Music music = null;
	public boolean m_bCursor = false;
	public int m_iCursor = 0;
	
	public Vector m_vPict = new Vector(); //вектор объектов отрисовки картинок
	public int m_iNum = -1;
	private int m_iLine = 0;
	private int m_iItem = 0;
	private int value = 0;
	private int m_iX = 0, m_iX_ = 0;
	private int m_iY = 0, m_iY_ = 0, m_iYb = 0;
	public boolean m_bRepaint = false;
	
	public int dirtyLeft = 0;
	public int dirtyRight = 0;
	public int dirtyTop = 0;
	public int dirtyBottom = 0;
	
	public FrameContext(){};
	
	/**
	 * Конструктор
	 * @param content - в контексте которой существует текущий объект
	 */
	public FrameContext(Content content, int index)
		{ this._3 = content; this.frameId = index; }
	/**
	 * A null argument keeps the current list; otherwise the elements are copied into a new Vector,
	 * so later changes to the argument do not reach this frame.
	 */
	public void setPict(Vector pictures)
	{
		if(pictures != null)
		{
			m_vPict = new Vector();
			int i;
			for(i = 0; i < pictures.size(); i++)
				m_vPict.addElement(pictures.elementAt(i));
		}
	}
	public Image getKeyImage(int i, boolean j)
		{ return Style.getKeyImage(keyImages, i, j, null); }
	/**
	 * This overloads rather than overrides Object.equals, so Vector and Hashtable still compare
	 * frames by identity.
	 */
	public boolean equals(FrameContext s)
	{
		if(s == null)
			return false;
		else
			return s._3 == _3 && s.frameId == frameId && s.alternative == alternative;
	}
	public int getHeight() //Высота всех строк
	{
		int i = 0;
		// The first 16-bit value of each row is its height.
		for(int j = 0; j < _q.length; j++)
			i += K.m_(_q[j], 0);
		return i;
	}
	public void setWord(int i, int j) //Запись нового значения смайла с номером i в строку
	{
		// locate returns -1 when smile i is already selected, but the cached line, item and value
		// stay valid then.
		locate(i, 0, 0);
		if(j != value)
		{
			// The smile's rectangle joins the dirty region before its value changes.
			setClip();
			_q[m_iLine][m_iItem] = (byte)(j & 0xff);
			_q[m_iLine][m_iItem + 1] = (byte)(j >>> 8 & 0xff);
			value = j;
		}
	}
	/**
	 * 
	 * @param i - номер смайла
	 * @param k - 0: X, 1: Y, 2: ширина, иначе высота
	 * @return
	 */
	public int getSmileInfo(int i, int k)
	{
		locate(i, 0, 0);
		//метод класса Game
		for(Image img = _3.getImage(value);;){
			switch(k)
			{
				case 0:
					return m_iX;
				case 1:
					// The image stands on the row's base line, so its top is the base line minus
					// its height.
					return m_iYb - img.getHeight();
				case 2:
					return img.getWidth();
				case 3:
				default: return img.getHeight();
			}
		}
	}
	/**
	 * 
	 * @param i - номер элемента
	 * @param k - 0: X, 1: Y, 2: Z, 3: ширина, иначе высота
	 * @return
	 */
	public int getPictInfo(int i, int k)
	{
		Pict pict = pict(i);
		switch(k)
		{
			case 0:
				return pict.m_iX;
			case 1:
				return pict.m_iY;
			case 2:
				return pict.m_iZ;
			case 3:
				return pict.m_iW;
			case 4:
			default: return pict.m_iH;
		}
	}
	/**
	 * 
	 * @param i - число по которому нужно найти картинку (-1 - без картинки)
	 * @return индекс добавленного элемента в векторе
	 */
	//iParam1 - число, подставляемое в аргумент метода game.getPictImage(i); 
	public int addPict(int i, int j, int k, int l)
	{
		if(m_vPict == null) //Если вектора нет - создаём новый вектор
			m_vPict = new Vector();
		Pict pict = new Pict(this, j, k, l);
		if(i != -1)
			pict.setImage(_3.getContentImage(i));
		m_vPict.addElement(pict); //добавление картинки в вектор
		return m_vPict.size() - 1; //индекс добавленного элемента
	}
	public void bra(int i, int j, int k, int l, int i1, int j1)
	{
		Pict pict = pict(j);
		pict.m_iKind = i;
		pict.m_iW = k;
		pict.m_iH = l;
		pict.m_iDx = i1;
		pict.m_iDy = j1;
	}
	public void text(int i, byte abyte0[])
	{
		Pict pict = pict(i);
		pict.m_iKind = 4;
		pict.m_acText = K.T_(abyte0, 0, abyte0.length);
		if(pict.m_font == null)
			font(i, -1);
		pict.setwh();
	}
	public void font(int i, int j)
	{
		Pict pict = pict(i);
		Settings fontset = _3.app.m_settings;
		pict.m_font = j != -1 ? fontset.getFont(j) : fontset.getDefaultFont();
		pict.setwh();
	}
	public void line(int i, int j)
		{ pict(i).setLine(j); }
	public void xy(int i, int j, int k, int l)
		{ pict(i).setPoint(j, k, l); }
	public void color(int i, int j)
		{ pict(i).m_iColor = j; }
	public void background(int i, int j)
		{ pict(i).m_iBackground = j; }
	/**
	 * Установка координаты Х элемента отрисовки
	 * @param i - номер элемента
	 * @param j - координата
	 */
	public void setPictX(int i, int j)
		{ pict(i).m_iX = j; }
	/**
	 * Установка координаты Y элемента отрисовки
	 * @param i  - номер элемента
	 * @param j - координата
	 */
	public void setPictY(int i, int j)
		{ pict(i).m_iY = j; }
	/**
	 * Установка координат положения элемента отрисовки
	 * @param i - номер элемента отрисовки
	 * @param j - координата X
	 * @param k - координата Y
	 */
	public void setPictXY(int i, int j, int k)
	{
		Pict pict = pict(i);
		pict.m_iX = j;
		pict.m_iY = k;
	}
	public void setPictZ(int i, int j)
		{ pict(i).m_iZ = j; }
	public void setPictS(int i, int j)
		{ pict(i).setImage(_3.getContentImage(j)); }
	/**
	 * Both indices are checked and marked dirty before either slot is written.
	 */
	public void swapPict(int i, int j)
	{
		Pict pict = pict(i);
		Pict pict1 = pict(j);
		m_vPict.setElementAt(pict, j);
		m_vPict.setElementAt(pict1, i);
	}
	/**
	 * 
	 * @param i - target
	 */
	public void delPict(int i)
	{
		// After this, addPict makes a new list, paint and repaint skip the list, and every other
		// access throws.
		if(i < 0) //В случае с отрицательными числами удаляет весь вектор
		{
			m_vPict = null;
			return;
		} else
		{
			// This checks the index and marks the picture dirty before it goes.
			pict(i);
			m_vPict.removeElementAt(i);
			return;
		}
	}
	//i = картинка, с какого места перемещать, j = картинка, куда перемещать, flag = в случае true - переместить, в случае false - скопировать
	public void copyMovePict(int i, int j, boolean flag)
	{
		Pict pict = pict(i);
		int k = m_vPict.size();
		if(j < k)
		{
			if(flag)
			{
				// Inserting first shifts a source at or after j one place up; for example, i=5,
				// j=2 removes index 6.
				m_vPict.insertElementAt(pict, j);
				if(i < j)
					m_vPict.removeElementAt(i);
				else
					m_vPict.removeElementAt(i + 1);
			} else
			{
				// A copy stores the same Pict object at both indices, so later changes through
				// either index show in both.
				pict(j);
				m_vPict.setElementAt(pict, j);
			}
		} else
		if(j == k)
		{
			// Appending leaves i below the old size, so removing at i still finds the source.
			m_vPict.addElement(pict);
			if(flag)
				m_vPict.removeElementAt(i);
		} else
		{
			throw new RuntimeException("Элемент с номером " + j + " не найден");
		}
	}
	/**
	 * Метод отрисовки
	 * @param g - где отрисовывать
	 * @param i - передаётся в отрисовку каждого элемента
	 */
	public void paint(Graphics g, int i)
	{
		if(m_vPict != null)
		{
			for(int j = 0; j < m_vPict.size(); j++)
			{
				
				((Pict)m_vPict.elementAt(j)).paint(g, i);
			}

		}
	}
	public void initOn()
	{
		// These sentinels mark an empty dirty region; setClip and the pictures widen it with min
		// and max.
		dirtyTop = 1000000;
		dirtyLeft = 1000000;
		dirtyBottom = -1000000;
		dirtyRight = -1000000;
		
		m_bRepaint = false;
	}
	/**
	 * Метод перерисовки
	 * @param screen - где перерисовывать
	 */
	public void repaint(CityCanvas screen)
	{
		if(m_vPict != null)
		{
			for(int i = 0; i < m_vPict.size(); i++)
				((Pict)m_vPict.elementAt(i)).setClip(false);

		}
		if(m_bRepaint)
		{
			screen.repaint();
		} else
		{
		// The region is in content coordinates, so scrollY turns it into screen ones and one pixel
		// is added left and above; for example, left 10 and right 30 give x 9 and width 21. An
		// empty region still asks for a 1x1 repaint.
		if(dirtyLeft != 1000000)
			screen.repaint(dirtyLeft - 1, dirtyTop - screen.scrollY - 1, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
		else
			screen.repaint(0, 0, 1, 1);
		}
	}
	/*i - номер смайла на форме (-1 - поиск по координатам)
	  j - координата Х (в случае нахождения по координатам, a в противном случае - 0)
	  k - координата У (в случае нахождения по координатам, a в противном случае - 0)
	 *
	 * Возвращаемые значения - -1 - в случае, когда смайл с номером i уже выбран или по координатам ничего не найдено, иначе найденый индекс*/
	public int locate(int i, int j, int k)
	{
		boolean flag = i != -1; //true - поиск по номеру, false - поиск по координатам
		if(flag && m_iNum == i) //смайл с этим номером уже выбран
			return -1;
		int i2 = 0; //счётчик смайлов
		int i1 = 0; //верх текущей строки
		for(int j1 = 0; j1 < _q.length; j1++)
		{
			byte abyte0[] = _q[j1];
			// A row is: height (2 bytes), base line (2 bytes), then items of width (2 bytes),
			// length (1 byte) and that many data bytes; a smile's data starts with 'z'.
			int k1 = i1 + K.m_(abyte0, 0); //низ строки
			int l1 = i1 + K.m_(abyte0, 2);
			int l = 0; //левый край элемента
			int j2 = 4;
			for(; j2 < abyte0.length;)
			{
				int k2 = l + K.m_(abyte0, j2);
				j2 += 2;
				int l2 = abyte0[j2++] & 0xff;
				if(l2 != 0)
				{
					if((abyte0[j2] & 0xff) == 'z')
					{
						if(!flag && (k < i1 || k >= k1 || j < l || j >= k2) || flag && i2 != i)
						{
							i2++;
						} else
						{
							m_iNum = i2;
							m_iLine = j1;
							m_iItem = j2 + 1;
							// The value takes 12 bits; for example, bytes 0x34 and 0x12 give
							// 0x234.
							value = (abyte0[j2 + 1] & 0xff) + ((abyte0[j2 + 2] & 0xf) << 8);
							m_iX = l;
							m_iX_ = k2;
							m_iY = i1;
							m_iY_ = k1;
							m_iYb = l1;
							return i2;
						}
					}
					j2 += l2;
				}
				l = k2;
			}
			i1 = k1;
		}

		if(flag) //при поиске по номеру отсутствие смайла - ошибка
			throw new RuntimeException("Смайл с номером " + i + " не найден");
		else
			return -1;
	}
	private Pict pict(int i)
	{
		// Every access through here marks the picture for clipping; repaint clears the marks.
		if(m_vPict != null && i < m_vPict.size())
		{
			Pict pict1 = (Pict)m_vPict.elementAt(i);
			pict1.setClip(true);
			return pict1;
		} else
		{
			throw new RuntimeException("Элемент с номером " + i + " не найден");
		}
	}
	private void setClip()
	{
		dirtyLeft = Math.min(dirtyLeft, m_iX);
		dirtyRight = Math.max(dirtyRight, m_iX_);
		dirtyTop = Math.min(dirtyTop, m_iY);
		dirtyBottom = Math.max(dirtyBottom, m_iY_);
	}
}
