package city;

// A value of a page script (Script): always text; a number is text that reads as a decimal int.
public class ScriptValue {

	private String m_sValue;

	public ScriptValue(int value) {
		m_sValue = String.valueOf(value);
	}

	public ScriptValue(String value) {
		m_sValue = value;
	}

	/**
	 * A '0' is not empty here, though IF treats it as false.
	 */
	public boolean isEmpty() {
		return m_sValue.length() == 0;
	}

	// NumberFormatException when the text is no int
	public int getInt() {
		return Integer.parseInt(m_sValue);
	}

	public String toString() {
		return m_sValue;
	}
}
