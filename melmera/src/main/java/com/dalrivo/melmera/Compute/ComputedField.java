/*
 * Describes a field whose value is not read directly but derived by applying a function to the
 * value of another source field. Such a field is never a column field or a special field. The
 * caller reads the source field named by getSource and passes that value to compute, which returns
 * the derived value of type T. The eight HAS_ISTR constants turn the ISTR1 to ISTR8 column fields
 * into Boolean flags that tell whether each string holds text.
 */
package com.dalrivo.melmera.Compute;

import java.util.function.Function;

public class ComputedField<T, S> implements DataField<T> {

    /**
     * True only for a non-null, non-empty string: null and "" give false, while " " gives true
     * because nothing is trimmed.
     */
    static final Function<String, Boolean> hasFunction = new Function<String, Boolean>() {
        @Override
        public Boolean apply(String t) {
            return t != null && !t.isEmpty();
        }
    };

    /**
     * Each HAS_ISTRn wraps the matching ColumnField.ISTRn with hasFunction and uses the
     * four-argument constructor, so none of them can group.
     */
    public static final ComputedField HAS_ISTR1 = new ComputedField<>(Boolean.class,
            "hasistr1", ColumnField.ISTR1, hasFunction);
    public static final ComputedField HAS_ISTR2 = new ComputedField<>(Boolean.class,
            "hasistr2", ColumnField.ISTR2, hasFunction);
    public static final ComputedField HAS_ISTR3 = new ComputedField<>(Boolean.class,
            "hasistr3", ColumnField.ISTR3, hasFunction);
    public static final ComputedField HAS_ISTR4 = new ComputedField<>(Boolean.class,
            "hasistr4", ColumnField.ISTR4, hasFunction);
    public static final ComputedField HAS_ISTR5 = new ComputedField<>(Boolean.class,
            "hasistr5", ColumnField.ISTR5, hasFunction);
    public static final ComputedField HAS_ISTR6 = new ComputedField<>(Boolean.class,
            "hasistr6", ColumnField.ISTR6, hasFunction);
    public static final ComputedField HAS_ISTR7 = new ComputedField<>(Boolean.class,
            "hasistr7", ColumnField.ISTR7, hasFunction);
    public static final ComputedField HAS_ISTR8 = new ComputedField<>(Boolean.class,
            "hasistr8", ColumnField.ISTR8, hasFunction);



    private final DataField<S> source;
    private final Function<S, T> function;
    private final String name;
    public final Class<T> valueClass;
    private final boolean canGroup;

    public ComputedField(Class<T> valueClass, String name, DataField<S> source, Function<S, T> function) {
        this(valueClass,name,source,function,false);
    }

    /**
     * The asserts only run when the JVM has assertions enabled; otherwise null arguments are
     * stored unchecked.
     */
    public ComputedField(Class<T> valueClass, String name, DataField<S> source, Function<S, T> function, boolean canGroup) {
        assert name!=null;
        assert valueClass!=null;
        assert function!=null;
        assert source!=null;
        this.name = name;
        this.valueClass = valueClass;
        this.source = source;
        this.function = function;
        this.canGroup = canGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isColumnField() {
        return false;
    }

    @Override
    public boolean isSpecialField() {
        return false;
    }

    @Override
    public Class<T> getValueClass() {
        return valueClass;
    }

    public DataField<S> getSource() {
        return source;
    }

    @Override
    public boolean canGroup() {
        return canGroup;
    }


    /**
     * Does not read the source field itself: the caller must supply the source value, and how null
     * is handled depends on the function.
     */
    public T compute(S data) {
        return function.apply(data);
    }

}
