package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Formatter {
	private Main main = null;
	public FrameContext page = null;
	public Content content = null;
	private int lineWidth = 0;
	private int m_iHeight = 0;
	
	private int maxIndent = 0;
	private InputStream stream = null;
	private Vector lines = new Vector();
	private Vector lineData = new Vector();
	private int[] keyValues = new int[100];
	private int[] keyExtras = new int[100];
	private byte[] data = null;
	private char[] chars = null;
	private int pos = 0;
	private int totalHeight = 0;
	private int keyCount = 0;
	
	/**
	 * 字体索引
	 */
	private int fontIndex = 0;
	
	private int spaceWidth = 0;
	private Font font = null;
	private int indentUnit = 0;
	
	/**
	 * 文字色索引
	 */
	private int colorIndex = 1;
	
	/**
	 * 悬挂缩进
	 */
	private  int hangIndent = 0;
	/**
	 * 行对齐信息
	 */
	private boolean alignRight = false;
	private boolean alignCenter = false;
	private boolean hanging = false;
	
	private boolean m_bFirstPara = true;
	
	/**
	 * 是否处理是另起头段落的第一行?
	 */
	private boolean firstLine = true;
	private boolean keyOnLine = false;
	
	/**
	 * 行信息
	 */
	private int lineAscent = 0;
	private int lineDescent = 0;
	private byte[] lineBuf = new byte[1024];
	private int lineLen = 0;
	private int lineX = 0;
	
	/**
	 * 样式等信息
	 */
	private  Style baseStyle = null;
    private  Style defaultStyle = null;
    private  Style curStyle = null;
	private int topGap = 0;
	private boolean skipLine = false;
	private boolean m_bCursor = false;

	public Formatter(Main main,FrameContext page, int width, int m_iHeight) {
		this.main = main;
		this.page = page;
		this.lineWidth = width;
		this.m_iHeight = m_iHeight;
		this.maxIndent = width / 3;
		this.content = page._3;
		this.stream = content.openContent(page.frameId);
		page.m_iNum = -1;
		format();
		try {
			stream.close();
		} catch (Exception e) {
		}
	}
	
	private void format() {
        try {
            // read data
            readData();
            setFontInfo();
            
            content.initStyle();

            // base state
            baseStyle = content.style;
            if (!isEof() && chars[pos] == '\u0007') {
                pos++;
                int id = (data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8);
                baseStyle = content.getStyle(content.style,false,id);
                page.music = baseStyle.getMedia();
            }

            page.backgroundCell = new Cell(baseStyle, 0, 0, 0);
            page._e9 = baseStyle;
            
            page.keyActions = new int[100];
            page.keyExtras = new int[100];

            // get the top position
            writeEmptyLine(baseStyle.m_iTop1);

            // formatting
            if((main.m_settings.m_aiOption[1] & 0x0001) == 0){
            	m_bCursor =  baseStyle.m_iCursorBackground != -1;
            }
            System.arraycopy(baseStyle.keyImages,0,page.keyImages,0,22);
            
            boolean lastKeyLine = false;
            
            for (;;) {
                if (isEof()) {
                    break;
                }
                // pre-paragraph/page
                curStyle = baseStyle;
                topGap = curStyle.m_iTop1;
                skipLine = false;
                // formatting
                int posTop = totalHeight;
                formatPara();
                // post paragraph/page
                writeEmptyLine(curStyle.m_iBottom);
                if (totalHeight == posTop) {
                    // null line -> skip
                    continue;
                }
                
                // write a line
                int n = lines.size();
                boolean lastKeyLine2 = m_bCursor && keyOnLine;
                if (n == 0) {
                    if (!lastKeyLine2 && curStyle == baseStyle) {
                        // skip an empty paragraph at the top of the data
                        continue;
                    }
                }else{
                	// combine an empty line with the last line
                    Cell last = (Cell)lines.elementAt(n - 1);
                    if (!lastKeyLine2 && !lastKeyLine && posTop == last.bottom) {
                        if (last.setY(curStyle,totalHeight)) {
                            continue; // merged
                        }
                    }
                }

                // void-paragraph style -> append
                lines.addElement(new Cell(curStyle,posTop,totalHeight,m_bCursor && keyOnLine ? keyCount : 0));
                
                lastKeyLine = lastKeyLine2;
            }

            // set the lines to the page
            Cell[] plines = new Cell[lines.size()];
            lines.copyInto(plines);
            page._9 = plines;

            // get the bottom position
            writeEmptyLine(Math.max(m_iHeight - totalHeight, baseStyle.m_iBottom));
            page.backgroundCell.bottom = totalHeight;

            // register line data
            byte[][] pdata = new byte[lineData.size()][];
            lineData.copyInto(pdata);
            page._q = pdata;
            
            // set the keys to the page
            page.keyActions = new int[keyCount];
            page.keyExtras = new int[keyCount];
            System.arraycopy(keyValues,0,page.keyActions,0,keyCount);
            System.arraycopy(keyExtras,0,page.keyExtras,0,keyCount);
            page.m_bCursor = m_bCursor;
 
        } catch (Exception e) {
            // not formatted: the page is not ready and its error screen is shown
            page._q = null;
        }
	}
	
	private void readData() throws Exception {
		int n = K.n_(stream);
        if (page.alternative < 0 || page.alternative >= n) {
            page.alternative = 0;
            if (n > 1) {
                page.alternative = main.getRandom(n);
            }
        }
        skipAlt();

        // read data
        data = elabIfAndSubst(K.E_(stream));
        boolean bForce = (main.m_settings.m_aiOption[0] & 0x8000) == 0;
        if(bForce){
        	data = content.convert(data);
        }

        chars = K.T_(data, 0, data.length);
	}
	
	 // read the alt entries
    private void skipAlt() throws Exception {
        for (int i = 0; i < page.alternative; i++) {
            K.R_(stream);
        }
	}
    

    // #if (def)v / #elsev / #endifv / statements / #substv
    private byte[] elabIfAndSubst(byte[] bb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bb.length + 1000);
        Stack stack = new Stack();

        int i = 0;
        int skip = 0;
        
        while (i < bb.length) {
            boolean bSave = stack.empty() || ((IfLevel)stack.peek()).isTrue();
            byte b = bb[i++];
            if (b >= 23 && b <= 30) { // 0x17-0x1e: var length data
                int len = bb[i++] & 255;
                i += len;
            } else if (b == 16) { // #ifv
                int vi = bb[i++] & 255;
                if (bSave) {
                    stack.push(new IfLevel(content.checkCondition(vi,page)));
                } else {
                    skip ++;
                }
            } else if (b == 20) { // #ifv, 2-byte index
                int vi = (bb[i++] & 255) | ((bb[i++] & 255) << 8);
                if (bSave) {
                    stack.push(new IfLevel(content.checkCondition(vi,page)));
                } else {
                    skip ++;
                }
            } else if (b == 17) { // #elsifv
                int vi = bb[i++] & 255;
                if (skip == 0 && !stack.isEmpty()) {
                    ((IfLevel)stack.peek()).setElseIf(content.checkCondition(vi,page));
                }
            } else if (b == 21) { // #elsifv, 2-byte index
                int vi = (bb[i++] & 255) | ((bb[i++] & 255) << 8);
                if (skip == 0 && !stack.isEmpty()) {
                    ((IfLevel)stack.peek()).setElseIf(content.checkCondition(vi,page));
                }
            } else if (b == 18) { // #elsev
                if (skip == 0 && !stack.isEmpty()) {
                    IfLevel ifobj = (IfLevel)stack.peek();
                    if (ifobj != null) {
                        ifobj.setElse();
                    }
                }
            } else if (b == 19) { // #endifv
                if (skip == 0) {
                    if (!stack.isEmpty()) {
                        stack.pop();
                    }
                } else {
                    skip --;
                }
            } else if (bSave) {
                // active
                if (b == 15) { // #substv
                    int vi = bb[i++] & 255;
                    content.appendValue(vi,page,out);
                } else if (b == 22) { // #substv, 2-byte index
                    int vi = (bb[i++] & 255) | ((bb[i++] & 255) << 8);
                    content.appendValue(vi,page,out);
                } else {
                    out.write(b);
                    i = writeParam(b, bb, i, out);
                }
            } else {
                // skip
                if (b == 15 || b == 13 || b == 2 || b == 3 || b == 11) {
                    i ++;
                } else if (b == 7 || b == 12 || b == 22) {
                    i += 2;
                } else if (b == 8 || b == 14) {
                    i += 3;
                } else if (b == 9) {
                    i += 5;
                }
            }
        }

        return out.toByteArray();
    }
	
    public static int writeParam(byte cmd,byte[] bb, int i, ByteArrayOutputStream out) {

        if (cmd == 13 || cmd == 2 || cmd == 3 || cmd == 11) {
            out.write(bb[i++]);
        } else if (cmd == 7 || cmd == 12 || cmd == 22) {
            out.write(bb[i++]);
            out.write(bb[i++]);
        } else if (cmd == 8 || cmd == 14) {
            out.write(bb[i++]);
            out.write(bb[i++]);
            out.write(bb[i++]);
        } else if (cmd == 9){
            out.write(bb[i++]);
            out.write(bb[i++]);
            out.write(bb[i++]);
            out.write(bb[i++]);
            out.write(bb[i++]);
        }

        return i;
    }
    
    private void setFontInfo() {
        font = main.m_settings.getDefaultFont();
        fontIndex = 0;
        spaceWidth = (font.charWidth('0') + font.charWidth('-')) / 2;
        indentUnit = spaceWidth;
    }

    // set font
    private void setFontInfo(int n) {
        font = main.m_settings.getFont(n);
        fontIndex = n;
        spaceWidth = (font.charWidth('0') + font.charWidth('-')) / 2;
    }
    
    // update the line heights
    private void applyFont() {
        int asc = font.getBaselinePosition();
        int desc = font.getHeight() - asc;
        int upd = asc - lineAscent;
        if (upd > 0) {
        	lineAscent += upd;
        }
        upd = desc - lineDescent;
        if (upd > 0) {
        	lineDescent += upd;
        }
    }
    
    /**
     * @return 是否终止?
     */
    private boolean isEof() {
        return pos >= data.length;
    }

    /**
     * @return 是否段落末尾?
     */
    private boolean isEop() {
        if (pos >= data.length) {
            return true;
        }
        return K.q_(chars[pos]);
    }

    /**
     * @return 是否行末?
     */
    private boolean isEol() {
        if (pos >= data.length) {
            return true;
        } else {
            return K.w_(chars[pos]);
        }
    }
    
    private void writeEmptyLine(int y){
    	if (y > 0) {
            totalHeight += y;
            
            byte[] bb = new byte[4];
            K.x_(bb,0,y);
            
            lineData.addElement(bb);
        }
    }
    
    private void initLine() {
        lineAscent = 0;
        lineDescent = 0;
        lineLen = 0;
        lineX = 0;
        if (hangIndent > 0) {
            writeFiller(hangIndent);
        }
    }
    
    private void writeLine(int x) {
    	m_bFirstPara = false;
        if (skipLine) {
            /* line is not output */
            initLine();
            return;
        }

        // 只有第1行才加上段落前的间隔
        if(firstLine){
	        firstLine = false;
	        lineAscent += topGap;
        }
        
        int h = lineAscent + lineDescent;
        totalHeight += h;
        
        byte[] dat = null;
        if (x <= 0) {
            dat = new byte[lineLen + 4];
            K.x_(dat,0,h);
            K.x_(dat,2,lineAscent);
            System.arraycopy(lineBuf,0,dat,4,lineLen);
        } else {
            dat = new byte[lineLen + 7];
            K.x_(dat,0,h);
            K.x_(dat,2,lineAscent);
            K.x_(dat,4,x);
            dat[6] = (byte)0;
            System.arraycopy(lineBuf,0,dat,7,lineLen);
        }
        lineData.addElement(dat);
		
        initLine();
    }
    
    private void formatPara() {
        boolean lastKeyLine = keyOnLine;

        this.hangIndent = 0;
        alignRight = false;
        alignCenter = false;
        hanging = false;
        keyOnLine = false;
        
        firstLine = true;

        // clear line flags
        initLine();

        boolean boo = false;
        
        outer : while (!isEof()) {
            char c = chars[pos];
            switch (c) {
            	default :
            		break outer;
            	case '\n':
            		// line feed
                    pos ++;
                    boo = true;
                    // set a new style
                    selectStyle(false);
                    break outer;
            	case '\u0004':
            		 // right align
                    alignRight = true;
                    pos ++;
                    selectStyle(false);
                    break outer;
            	case '\u0005':
            		// center align
                    alignCenter = true;
                    pos ++;
                     // set a new style
                     selectStyle(false);
                    break outer;
            	case '\u0006':
            		// hanging
	                hanging = true;
	                pos ++;
	                selectStyle(false);
	                break outer;
                case '\b': {
                    // key
                    // read the destination
                    pos ++;
                    int key1 = data[pos++] & 255;
                    int key2 = data[pos++] & 255;
                    int key3 = data[pos++] & 255;
                    // set a new style
                    selectStyle(lastKeyLine);
                    skipLine = curStyle.style == 1;
                    // left-indentation of the paragraph
                    if (curStyle.width1 > 0) {
                        writeFiller(curStyle.width1);
                    }
                    // key
                    int key = key1 | (key2 << 8) | (key3 << 16);
                    writeKey(key, 0);
                    hangIndent = lineX;
                    keyOnLine = true;
                    break outer;
                }
                case '\t': {
                    // key with description
                    pos ++;
                    int key1 = data[pos++] & 255;
                    int key2 = data[pos++] & 255;
                    int key3 = data[pos++] & 255;
                    int key4 = data[pos++] & 255;
                    int key5 = data[pos++] & 255;
                    // set a new style
                    selectStyle(lastKeyLine);
                    skipLine = curStyle.style == 1;
                    // left-indentation of the paragraph
                    if (curStyle.width1 > 0) {
                        writeFiller(curStyle.width1);
                    }
                    // key
                    int key = key1 | (key2 << 8) | (key3 << 16);
                    int desc = key4 | (key5 << 8);
                    writeKey(key, desc);
                    hangIndent = lineX;
                    keyOnLine = true;
                    break outer;
                }
                case ' ':
                	// half space -> skip
                    pos ++;
                    break;
				
            }
        }
       
        // paragraph head indent (or quote-bullet indent)
        if (!keyOnLine && curStyle.width1 > 0) {
            int indentWidth = curStyle.width1;
            writeFiller(indentWidth);
            hangIndent = indentWidth;
        }

        // quote indent
        if(boo){
	        int quote = curStyle.count;
	        if (quote > 0) {
	            writeFiller(quote * indentUnit);
	        }
        }

        // format the first line
        formatLine();

        // write the following lines
        while (!isEop()) {
            formatLine();
        }
    }

    private void selectStyle(boolean b1) {
        if (isEof()) {
            return;
        }
        if (chars[pos] == '\u0007') {// check style num
            pos ++;
            int styleIdx = (data[pos++] & 255) | ((data[pos++] & 0x0f) << 8);
            curStyle = content.getStyle(baseStyle, true,styleIdx);
        } else {
            if (defaultStyle == null) {
                defaultStyle = content.getStyle(baseStyle, true,0);
            }
            curStyle = defaultStyle;
        }
        topGap = (!b1 && !m_bFirstPara) ? curStyle.top : curStyle.m_iTop1;
    }

    private void formatLine() {
    	
        if (lineLen < 4) { // except for key line
            skipBlank();
        }
        
        // char / image
        load : while (!isEol()) {
            int b = data[pos] & 255;
            switch (b) {
            	default : {
            		// text
            		boolean written = false;
            		boolean lineEnd = false;
            		int avail = lineWidth - lineX - curStyle.width2;
            		int maxChars = avail / spaceWidth;
            		int limit = pos + maxChars;
            		int end = skipText(pos, limit);
            		while (end > pos) {
            			int width = getWidth(pos, end);
            			if (width > avail) {
            				end = findBreak(pos, end);
            				continue;
            			}
            			if (end < data.length) {
            				int next = data[end] & 255;
            				if ((next & 0xc0) == 192) {
            					// append a hyphen
            					int hyphenWidth = width + spaceWidth;
            					if (hyphenWidth > avail) {
            						end = findBreak(pos, end);
            						continue;
            					}
            					writeText(hyphenWidth, pos, end, true);
            					pos = end;
            					lineEnd = true;
            				} else {
            					writeText(width, pos, end, false);
            					pos = end;
            					lineEnd = next == 32;
            				}
            			} else {
            				writeText(width, pos, end, false);
            				pos = end;
            				lineEnd = true;
            			}
            			written = true;
            			break;
            		}
            		if (!written) {
            			if (lineX > hangIndent) {
            				// no room left on this line
            				break load;
            			}
            			// no break point fits -> cut the text
            			for (int min = Math.min(data.length, pos + maxChars); min > pos; min--) {
            				int width = getWidth(pos, min);
            				if (width <= avail) {
            					writeText(width, pos, min, false);
            					pos = min;
            					written = true;
            					break;
            				}
            			}
            			if (!written) {
            				throw new RuntimeException("formatLine");
            			}
            			break load;
            		}
            		if (lineEnd) {
            			break load;
            		}
            		break;
            	}
	            case 0:
	            	pos ++;
                    break;
                case 13:// font
	                pos ++;
	                setFontInfo((int)chars[pos++]);
	                break;
                case 14: {// txt color
                    pos ++;
	                int colorIdx = data[pos++] & 255;
	                colorIdx |= (data[pos++] & 255) << 8;
	                colorIdx |= (data[pos++] & 255) << 16;
	                colorIndex = colorIdx;
	                break;
           		}
                case 11:
	                if (writeImage(data[pos + 1] & 255, false)) {
	                    pos += 2;
	                    break;
	                } else {
	                    // line-end
	                    break load;
	                }
                case 12: {
	                // image bg
	                int id_bg = data[pos + 1] & 255;
	                id_bg |= (data[pos + 2] & 15) << 8;
	                if (writeImage(id_bg, true)) {
	                    pos += 3;
	                    break;
	                } else {
	                    // line-end
	                    break load;
	                }
	            }
            }
        }
        
        int mark = 0;
        boolean space = false;
        // check for line-end, skip tones / breaks
        if (!isEof()) {
            char c = chars[pos];
            if (c == '\u0001') {
                space = true;
                pos++;
            } else if (c == '\u0002') {
                mark = 1;
            } else if (c == '\u0003') {
                mark = 2;
            }
        }

        // hanging
        if (hanging) {
            if (space) {//normal line
                hangIndent = curStyle.width1;
            } else {
                hangIndent = Math.min(maxIndent, hangIndent + 10);
            }
        }

        // line height check
        if (lineAscent + lineDescent > 0) {
            if (alignRight) { // right aligned
                int skip = lineWidth - lineX - curStyle.width2;
                writeLine(skip);
            } else if (alignCenter) { // center aligned 
                int skip = (lineWidth - lineX - curStyle.width2) / 2;
                writeLine(skip);
            } else {
                writeLine(0);
            }
        } else {
            initLine();
        }

        // draw tone / break
        if (mark == 1) {
            pos++;
            int y1 = data[pos++] & 255;
            writeTone(y1);
            writeLine(0);
        } else if (mark == 2) {
            pos++;
            // break
            int y1 = data[pos++] & 255;
            writeBreak(y1);
            writeLine(0);
        }
    }
    
    private void skipBlank() {
        while (!isEol() && chars[pos] == ' ') {
            pos ++;
        }
    }
    
    private int skipText(int i1, int j1) {
        int i = i1;
        int k1 = i1;
        if (j1 > data.length) {
            j1 = data.length;
        }
        
        int b;
        for (; i < j1; i++) {
            b = data[i] & 255;
            if (K.e_(b)) {
                k1 = i;
                break;
            }
            if (b == 32) {
                k1 = i;
            } else if ((b & 192) == 192) {
                k1 = i;
            }
        }
        
        if (i >= data.length) {
            return data.length;
        } else {
            return k1;
        }
    }
    
    private int findBreak(int start, int end) {
        int mm = end;
        while (mm > start) {
            int mb = data[--mm] & 255;
            if (mb == 32 || (mb & 192) == 192) {
                break;
            }
        }
        return mm;
    }
    
    private int getWidth(int p0, int p1) {
        return font.charsWidth(chars, p0, p1 - p0);
    }

    
    private void writeFiller(int x) {
        lineLen = K.x_(lineBuf,lineLen,x);
        lineBuf[lineLen ++] = 0;
        lineX += x;
    }

    private void writeTone(int mask) {
        mask &= 31;
        lineLen = K.x_(lineBuf,lineLen,lineWidth - lineX - curStyle.width2);
        lineBuf[lineLen ++] = 1;     // command: tone
        lineBuf[lineLen ++] = (byte) (64 | mask);

        lineAscent = 2;
        lineDescent = 0;
        lineX = lineWidth;
    }
    
    private void writeBreak(int height) {
        lineLen = K.x_(lineBuf,lineLen,lineWidth - lineX - curStyle.width2);
        lineBuf[lineLen ++] = 2;
        lineBuf[lineLen ++] = (byte) 120;
        lineBuf[lineLen ++] = (byte) height;

        lineAscent = 15;
        lineDescent = 5;
        lineX = lineWidth;
    }
    
    private boolean writeKey(int key, int desc) {
        // local-key / image_key
        int index = keyCount + 1;
        Image[] varV = page.keyImages;
        
        Image img = curStyle.getKeyImage(index, varV);
        KeyBox keyImg = main.m_fontHelper;
    
        // image dimension
        int iw = keyImg.getWidth();
        int id = keyImg.getBottom();
        int ia = keyImg.getHeight() - id;
        //获得宽度和高度
        if (img != null) {
            iw = img.getWidth() + 5;
            ia = img.getHeight() - id;
        }

        // insufficient width -> line break
        if (iw + lineX > lineWidth) {
            return false;
        }

        // update metrics
        lineLen = K.x_(lineBuf,lineLen, iw);
        lineBuf[lineLen++] = (byte) 2;

        this.keyValues[keyCount] = key;
        this.keyExtras[keyCount ++] = desc;
        
        // key icon -> command
        lineBuf[lineLen++] = 96;  // command: key

        // id
        lineBuf[lineLen++] = (byte) keyCount;

        int upd = ia - lineAscent;
        if (upd > 0) {
            lineAscent += upd;
        }

        upd = id - lineDescent;
        if (upd > 0) {
            lineDescent += upd;
        }

        lineX += iw;
        return true;
    }
    
    /**
     * pictures on the page
     */
    private boolean writeImage(int n, boolean useHash) {
        // if lines are empty, always write an image
    	Image img = useHash ? content.getImage(n) : content.getContentImage(n);
        
    	if (img == null) {
            return true;
        }

        int iw = img.getWidth();
        int gy = img.getHeight();

        // insufficient width -> line break
        if (lineAscent + lineDescent > 0 && iw + lineX > lineWidth) {
            return false;
        }

        // update metrics
        int upd = gy - lineAscent;
        if (upd > 0) {
            lineAscent += upd;
        }

        lineX += iw;
        lineLen = K.x_(lineBuf,lineLen,iw);
        if (useHash) {
            lineBuf[lineLen ++] = 3;
            lineBuf[lineLen ++] = (byte) 122;
            lineBuf[lineLen ++] = (byte) (n & 0xff);
            lineBuf[lineLen ++] = (byte) ((n >>> 8) & 0xff);
        } else {
            lineBuf[lineLen ++] = 1;
            lineBuf[lineLen ++] = (byte) (n | 0x80);
        }

        return true;
    }
    
    private void writeText(int width, int start, int index, boolean pointed) {
        writeColor();
        applyFont();

        int size = index - start;
        lineLen = K.x_(lineBuf,lineLen,width);//文字宽度
        lineBuf[lineLen ++] = pointed ? (byte) (size + 2) : (byte) (size + 1);//字数
        lineBuf[lineLen ++] = (byte) (fontIndex);//字体编号
        System.arraycopy(data,start,lineBuf,lineLen,size);//读字符串
        lineLen += size;//加上字数

        if (pointed) {
        	lineBuf[lineLen ++] = (byte) ('-');
        }

        lineX += width;
    }
    
    private void writeColor() {
    	int color = this.curStyle.getColor(colorIndex);//取颜色
    	if (this.m_bCursor || color != 0) {
            // command: fore-color
            lineLen = K.x_(lineBuf,lineLen,0);
            lineBuf[lineLen ++] = 4;//设置颜色命令
            lineBuf[lineLen ++] = (byte) 121;
            lineBuf[lineLen ++] = (byte) ((color >>> 16) & 255);//argb 3个的值
            lineBuf[lineLen ++] = (byte) ((color >>> 8) & 255);
            lineBuf[lineLen ++] = (byte) (color & 255);
        }
    }
}
