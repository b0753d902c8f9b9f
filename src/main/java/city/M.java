package city;

// A value of a page script (N): always text; a number is text that reads as a decimal int.
public class M {

	private String m_sValue;

	public M(int value) {
		m_sValue = String.valueOf(value);
	}

	public M(String value) {
		m_sValue = value;
	}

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
