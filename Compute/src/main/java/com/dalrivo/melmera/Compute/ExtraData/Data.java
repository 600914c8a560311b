package com.dalrivo.melmera.Compute.ExtraData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Contains one or several data values.
 * <br><br>
 * Data declared as not modifiable <em>should not be subject of changes</em>.
 * So changed or mutable object returned by {@link #getValue()}, {@link #iterator()},
 * {@link #stream()}, {@link #parallelStream()} instance should be not changed.
 *
 * @param <T> type of data value
 */
public class Data<T> implements Iterable<T>, Cloneable
    {

    private final DataType<T> dataType;
    /**
     * LinkedHashSet keeps insertion order, so getValue() returns the first value added, and it
     * drops duplicates, so adding an equal value twice leaves size() at 1.
     */
    private final Set<T> values = new LinkedHashSet<>();

    /**
     * Create non empty data with defined type and value.
     * @param dataType type of data
     * @param value non null value
     */
    public Data(DataType<T> dataType, T value)
	{
	this(dataType);
	if (value != null)
	    {
	    // Checked only when assertions are enabled; a null value leaves the data empty.
	    assert (dataType.getValueClass().isAssignableFrom(value.getClass()));
	    values.add(value);
	    }
	}

    /**
     * Create data with defined type and values.
     * @param dataType type of data
     * @param values one or several non null values
     */
    public Data(DataType<T> dataType, T... values)
	{
	this(dataType);
	// A call with a single value selects the (DataType, T) constructor instead; a null array gives
	// empty data.
	if (values != null)
	    Arrays.stream(values).forEach(this.values::add);
	}

    /**
     * Create data with defined type and values.
     * @param dataType type of data
     * @param values collection of non null values
     */
    public Data(DataType<T> dataType, Collection<T> values)
	{
	this(dataType);
	assert (dataType.isMultiple() || values.size() <= 1);
	for (T value : values)
	    {
	    assert (dataType.getValueClass().isAssignableFrom(value.getClass()));
	    this.values.add(value);
	    }
	}

    /**
     * Create empty data with defined type.
     * @param dataType type of data
     */
    private Data(DataType<T> dataType)
	{
	assert (dataType != null);
	this.dataType = dataType;
	}

    /**
     * Method for get data value.
     * @return value (<code>null</code> for <code>null</code> values instead exception)
     */
    public T getValue()
	{
	if (values.isEmpty())
	    return null;
	// With several values this is the first one added.
	return values.iterator().next();
	}

    /**
     * Set/update data value for not multiple data type.
     * @param value non null data value
     */
    public void setValue(T value)
	{
	// Clearing first keeps at most one value.
	values.clear();
	values.add(value);
	}

    /**
     * Add value to data value list for multiple data type.
     * @param value non null data value
     * @return true if value added (or set).
     */
    public boolean add(T value)
	{
	// For a non-multiple type the value replaces the current one, and true is returned even if
	// that value was already held.
	if (dataType.isMultiple())
	    return values.add(value);
	else
	    {
	    setValue(value);
	    return true;
	    }
	}

    /**
     * Remove value from data value list.
     * @param value non null data value
     * @return true if data collection contains specified value.
     */
    public boolean remove(T value)
	{
	return values.remove(value);
	}

    /**
     * Get data value list size
     * @return data value list size
     */
    public int size()
	{
	return values.size();
	}

    public boolean isEmpty()
	{
	return values.isEmpty();
	}

    /**
     * Get value list iterator.
     * @return value list iterator - <em>do not allow change values!</em>
     */
    @Override
    public Iterator<T> iterator()
	{
	return values.iterator();
	}

    /**
     * Get data value list stream.
     * @return data value list stream - <em>do not allow change values!</em>
     */
    public Stream<T> stream()
	{
	return values.stream();
	}

    /**
     * Get data value list parallel stream.
     * @return data value list parallel stream - <em>do not allow change values!</em>
     */
    public Stream<T> parallelStream()
	{
	return values.parallelStream();
	}

    /**
     * Method for get data type.
     * @return non null data type
     */
    public DataType<T> getDataType()
	{
	return dataType;
	}

    @Override
    public Object clone()
	{
	// The value set is copied through the collection constructor; the values themselves are
	// shared, not cloned.
	return new Data<>(dataType, values);
	}

    @Override
    public int hashCode()
	{
	int hash = 3;
	hash = 23 * hash + Objects.hashCode(this.dataType);
	// Values are summed so the hash does not depend on order: {"C","G"} and {"G","C"} hash alike,
	// as equals() requires.
	for (T value : values)
	    hash += Objects.hashCode(value);
	return hash;
	}

    @Override
    public boolean equals(Object obj)
	{
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	final Data<?> other = (Data<?>) obj;
	if (!Objects.equals(this.dataType, other.dataType))
	    return false;
	// Sets hold no duplicates, so equal sizes plus one-way containment mean the same values.
	if (values.size() != other.values.size())
	    return false;
	for (T value : values)
	    if (!other.values.contains(value))
		return false;
	return true;
	}
    }
