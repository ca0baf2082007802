/*
 * Number that keeps its decimal text and parses it only when a numeric value is asked for, so
 * equals and hashCode follow the exact text: "1.0" and "1" are not equal.
 */
package unnamed;

import java.math.BigDecimal;

public final class StringNumber extends Number
{

    /**
     * Textual representation of the number.
     */
	public final String value;

    public StringNumber(String v) {
        value = v;
    }

    @Override
    public double doubleValue() {
    	return Double.parseDouble(value);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o instanceof StringNumber) {
            StringNumber other = (StringNumber) o;
            return value == other.value || value.equals(other.value);
        }
        return false;
    }

    @Override
    public float floatValue() {
    	return Float.parseFloat(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int intValue()
    {
        // Tries int, then long narrowed to int, then BigDecimal for fractions or exponents;
        // "3000000000" fails as int, parses as long and narrows to -1294967296, while "2.7"
        // reaches BigDecimal and truncates to 2.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ;
        }
        try {
            return (int) Long.parseLong(value);
        } catch (NumberFormatException e) {
            ;
        }
        return new BigDecimal(value).intValue();
    }

    @Override
    public long longValue()
    {
        // Text that is not a plain integer, such as "1e3", falls through to BigDecimal and gives
        // 1000.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) { }
        return new BigDecimal(value).longValue();
    }

    /**
     * Returns the String that was used to construct this.
     */
    @Override
    public String toString() { return value; }
}
