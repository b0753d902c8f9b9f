/*
 * Holds a variable name and a value, parsed from text of the form name, name=value or =value.
 * evalVal resolves a value written as *name to that variable's current value, and #n to the result
 * of script n, but only when bCalc is set. append and toString write the pair back as text with
 * the value passed through K.f_.
 */
package city;

public final class VarVal
{
	public String m_sVar = null;
	public String m_sVal = null;

	public VarVal(String sVar)
	{
		m_sVar = sVar;
	}

	public VarVal(String sVar, String sVal)
	{
		m_sVar = sVar;
		m_sVal = sVal;
	}

	// "_a_"	- variable
	// "=3"		- literal
	// "=#0"	- script
	// "=*A"	- variable
	public VarVal(String sVarVal, FrameContext fc, boolean bCalc)
	{
		// Without '=' the whole text is a name and its current value is looked up. A leading '='
		// gives only a value. Otherwise the text before the first '=' is the name, e.g. a=*b names
		// a and takes b's value.
		int index = sVarVal.indexOf('=');
		if (index == -1)
		{
			m_sVar = sVarVal;
			m_sVal = fc._3.getString(sVarVal);
		}
		else
		if (index == 0)
		{
			sVarVal = sVarVal.substring(1);
			m_sVal = evalVal(sVarVal, fc, bCalc);
		}
		else
		{
			m_sVar = sVarVal.substring(0, index);
			sVarVal = sVarVal.substring(index + 1);
			m_sVal = evalVal(sVarVal, fc, bCalc);
		}
	}

	public static String evalVal(String sVal, FrameContext fc, boolean bCalc)
	{
		if (bCalc && sVal != null)
		{
			// value is variable name or script
			if (sVal.startsWith("*"))
				return fc._3.getString(sVal.substring(1));
			if (sVal.startsWith("#"))
			{
				// A # not followed by a valid number falls through, and the text is returned
				// unchanged with the # still in it.
				int iRef = K.parseInt(sVal.substring(1), -1);
				if (iRef != -1)
				{
					byte[] ab = fc._3.getScript(iRef);
					byte[] abVal = K.b_(Script.evalScript(fc._3.app, fc, ab));
					fc._3.app.notifyScriptError();
					return K.toString(abVal, 0, abVal.length);
				}
			}
		}
		return sVal;
	}

	public void append(StringBuffer sb)
	{
		if (m_sVar != null)
		{
			sb.append(' ');
			sb.append(m_sVar);
		}
		// An empty value is left out here, whereas toString writes = for any value that is not
		// null.
		if (m_sVal != null && m_sVal.length() > 0)
		{
			if (m_sVar == null)
				sb.append(' ');
			sb.append("=");
			sb.append(K.f_(m_sVal));
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		if (m_sVar != null)
			sb.append(m_sVar);
		if (m_sVal != null)
		{
			sb.append("=");
			sb.append(K.f_(m_sVal));
		}
		return sb.toString();
	}
}
