package com.dalrivo.melmera.Compute.ExtraData;

import java.text.ParseException;
import java.util.Optional;

/**
 * File extra data type definition class
 * @param <T> Data type value class
 */
public interface DataType<T>
    {

    /**
     * Get type value java class
     * @return type value java class
     */
    Class<T> getValueClass();

    /**
     * Get extra data type name localized by default locale
     * @return extra data type localized name
     */
    String getName();

    /**
     * Get default type value
     * @return default type value, empty by default
     */
    default Optional<T> getDefautValue()
	{
	// Empty rather than null, so callers test presence on the Optional. A type whose new entries
	// need a starting value must override this; otherwise no default is applied.
	return Optional.empty();
	}

    /**
     * Check if extra data value(s) of defined by this <code>DataType</code>
     * can be modified in application.
     * @return true value tested as modifiable - user will permitted to
     * edit it
     */
    boolean isModifiable();

    /**
     * Check if files info can contain several values of extra data
     * with defined by this <code>DataType</code>.
     * @return true value tested as possible to contain several values
     */
    boolean isMultiple();

    /**
     * Format defined type data value for text output.
     * @param value defined type data value
     * @return formatted data value
     */
    String formatValue(T value);

    /**
     * Parse defined type data value from text read from file.
     * @param text defined type data value
     * @return defined type data value
     * @throws ParseException if defined type data value parse error occurred
     */
    T parseValue(String text) throws ParseException;

    }
