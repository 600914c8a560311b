/*
 * Keeps the ordered set of field formats, the options and the data types shared by application
 * modes built on this class. The constructor fills the set with built-in column fields, several of
 * which carry search comparators, editors and a search validator. Each one goes through
 * registerField, which checks the comparator classes against the kind of field and replaces any
 * earlier format for the same field. Lookups by name or by field scan the set in registration
 * order. The nested provider keeps its own name-to-type map and also registers each new type's
 * format into this same set, so iterating or streaming a mode also yields registered data types.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.DataType;
import com.dalrivo.melmera.Compute.analyzers.DataTypeProvider;
import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.dataComparator.MixedCriteria;
import com.dalrivo.melmera.Compute.dataComparator.RatingComparator;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;
import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.RelaltedEntriesSearchEditor;
import com.dalrivo.melmera.GUI.clRatingSelector;
import com.dalrivo.melmera.GUI.utils.DataFieldFormatBuilder;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicTriStateBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BooleanFormat;
import com.dalrivo.melmera.GUI.zrenderer.FileSearchEditor;
import com.dalrivo.melmera.GUI.zrenderer.FileTypeSearchEditor;
import com.dalrivo.melmera.GUI.zrenderer.LongStringZEditor;
import com.dalrivo.melmera.GUI.zrenderer.LongStringZRenderer;

import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public abstract class AbstractApplicationMode implements ApplicationMode{

    protected Set<DataFieldFormat> fields = null;
    
    protected Set<ApplicationOption> options = null;
    
    protected AbstractApplicationMode(){
        // The field initializer on dataTypeProvider runs before this constructor body, so its null
        // is overwritten here; options and fields must also exist before the first registerField
        // call below.
        dataTypeProvider = new DefaultDataTypeProvider();
        options = new HashSet<>();
        // Insertion order is kept, so stream() and iterator() yield fields in the order they are
        // registered here, and a replaced field moves to the end.
        fields = new LinkedHashSet<>(10);        
        // No comparators are set on these plain column fields here, so registerField validates
        // them only if the builder's defaults include comparators.
        registerField(new DataFieldFormatBuilder(ColumnField.SAMPLE, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.MATCHING, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.FILESTATUS, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.CREATION, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.MODIFICATION, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.LAST_REFRESH, true).build());
        registerField(new DataFieldFormatBuilder(ColumnField.TAGS_FEELING, true).build());
        // DESCRIPTION is a special column field, so registerField accepts only AdhocCriteria
        // comparators for it.
        registerField(new DataFieldFormatBuilder(ColumnField.DESCRIPTION )
            .setRendererClass(LongStringZRenderer.class)
            .setEditorClass(LongStringZEditor.class)
            .setComparators(new SearchCriteria[]{AdhocCriteria.ADHOC_EQUAL_CRITERIA})
            .setSearchEditorClass(BasicStringZEditor.class)
            .setSearchLabel("labSearchFreeText")
            .build());
        // FILE is special as well, so each of the three FileCriteria values must be an
        // AdhocCriteria, or registration throws IllegalArgumentException.
        registerField(new DataFieldFormatBuilder(ColumnField.FILE )
            .setComparators(new SearchCriteria[]{FileCriteria.ARCHIVE_ONLY_CRITERIA, FileCriteria.MIXED_CRITERIA, FileCriteria.FILESYSTEM_ONLY_CRITERIA})
            .setSearchEditorClass(FileSearchEditor.class)
            .setSearchLabel("labSearchFolder")
            .setSearchTooltip("labSearchFolderTooltip")
            .addSearchValidator((criterias, val) -> {
                FileQuery fq = (FileQuery)val;
                // Unless the archive-only criterion is chosen, the search needs an existing
                // directory. A null query, a null path or a path that is not a directory, such as
                // a plain file, is reported as UNUSED with a message key rather than as success.
                if (!FileCriteria.ARCHIVE_ONLY_CRITERIA.equals(criterias) && (fq == null || fq.path == null || !Files.isDirectory(fq.path))) {
                    return new ValidationResult(ValidationResult.Criticity.UNUSED, "SearchValidation_NonFolderFileSystemOnly");
                }
                return new ValidationResult(ValidationResult.Criticity.SUCCESS, null);})
            .build());
        // FILETYPE is not a special field, so the IN comparator has to pass the ColumnCriteria
        // check.
        registerField(new DataFieldFormatBuilder(ColumnField.FILETYPE )
            .setComparators(new SearchCriteria[]{MixedCriteria.IN})
            .setSearchEditorClass(FileTypeSearchEditor.class)
            .setSearchLabel("labSearchFileType")
            .setSearchTooltip("labSearchFileTypeTooltip")
            .setFormat(FileTypeSearchEditor.FileTypeFormat.getInstance())
            .build());
        registerField(new DataFieldFormatBuilder(ColumnField.RELENTRIES )
            .setComparators(new SearchCriteria[]{AdhocCriteria.ADHOC_EQUAL_CRITERIA})
            .setSearchEditorClass(RelaltedEntriesSearchEditor.class)
            .setSearchLabel("labSampleDetailRelEntries")
            .build());
        // RATING is not special, so both RatingComparator values have to pass the ColumnCriteria
        // check alongside EQUAL; searching uses a nullable variant of the selector that displays
        // and edits ratings.
        registerField(new DataFieldFormatBuilder(ColumnField.RATING, true)
            .setRendererClass(clRatingSelector.class)
            .setEditorClass(clRatingSelector.class)
            .setSearchEditorClass(clRatingSelector.clNullableRatingSelector.class)
            .setComparators(new SearchCriteria[]{RatingComparator.RATINGGREATEROREQUAL, ColumnCriteria.EQUAL, RatingComparator.RATINGLESSOREQUAL})
            .setSearchLabel("labSearchRating")
            .build());
        // OBSOLETE is not special either, so EQUAL must be a ColumnCriteria; searching uses a
        // tri-state editor while the table uses a two-state one.
        registerField(new DataFieldFormatBuilder(ColumnField.OBSOLETE, true)
            .setRendererClass(BasicBooleanZRenderer.class)
            .setEditorClass(BasicBooleanZEditor.class)
            .setSearchEditorClass(BasicTriStateBooleanZEditor.class)
            .setFormat(BooleanFormat.getInstance())
            .setComparators(new SearchCriteria[]{ColumnCriteria.EQUAL})
            .setSearchLabel("labSearchObsolete")
            .build());
   }
    
    protected DefaultDataTypeProvider dataTypeProvider = null;
    
    public final Collection<ApplicationOption> getSpecificOptions(){
        // Returns the live set itself, so options added by subclasses are visible to callers.
        return options;
    }

    public final DefaultDataTypeProvider getDataTypeProvider() {
        return dataTypeProvider;
    }
    
    public final Stream<DataFieldFormat> stream(){
        return fields.stream();
    }
    public final Iterator<DataFieldFormat> iterator(){
        return fields.iterator();
    }
    /**
     * Linear scan in registration order: the first format whose field name matches wins, and null
     * comes back when none does.
     */
    public final DataFieldFormat getFieldFormat(String fieldName) {
        assert fieldName != null;
        for (DataFieldFormat dff : fields){
            if (fieldName.equals(dff.getDataField().getName()))
                return dff;
        }
        return null;
    }
    /**
     * Same scan as getFieldFormat(String), but it returns only the field, or null for an unknown
     * name.
     */
    public final DataField getField(String fieldName) {
        assert fieldName != null;
        for (DataFieldFormat dff : fields){
            if (fieldName.equals(dff.getDataField().getName()))
                return dff.getDataField();
        }
        return null;
    }

    /**
     * Matches by DataField.equals. An unregistered field gets a fresh default format built with
     * false; that format is not added to the set, so each such call builds a new object.
     */
    public final DataFieldFormat getFieldFormat(DataField field) {
        assert field != null;
        for (DataFieldFormat dff : fields){
            if (field.equals(dff.getDataField()))
                return dff;
        }
        return new DataFieldFormatBuilder(field, false).build();
    }

    /**
     * Validation runs only when the format has comparators. The expected criteria class follows
     * the kind of field: a computed field or a data type needs DataCriteria, a special column
     * field needs AdhocCriteria and any other column field needs ColumnCriteria, while any other
     * kind of field is rejected outright.
     */
    public final void registerField(DataFieldFormat format) {
        if (format != null && format.getComparators().length > 0){
            DataField field = format.getDataField();
            Class expected;
            if (field instanceof ComputedField)
                expected = DataCriteria.class;
            else if (field instanceof DataType)
                expected = DataCriteria.class;
            else if (field instanceof ColumnField && field.isSpecialField())
                expected = AdhocCriteria.class;
            else if (field instanceof ColumnField && !field.isSpecialField())
                expected = ColumnCriteria.class;
            else
                throw new IllegalArgumentException("DataField \"" + field.getName() + "\" does not accept SearchCriteria");
            for (SearchCriteria comparator : format.getComparators()){
                // isAssignableFrom accepts subclasses, so for a special column field any subclass
                // of AdhocCriteria passes.
                if (!expected.isAssignableFrom(comparator.getClass())){
                    throw new IllegalArgumentException("DataField \"" + field.getName() + "\" does not accept SearchCriteria of class \"" + comparator.getClass() + "\"\nExpecting  \""+expected + "\"");
                }
            }

        }
        // Replace any format already registered for the same field
        for (Iterator<DataFieldFormat> it = fields.iterator(); it.hasNext();){
            if (format.getDataField().equals(it.next().getDataField())) {
                it.remove();
            }
        }
        // Added after any removal, so re-registering a field moves it to the end of the iteration
        // order.
        fields.add(format);
    }

    /**
     * Inner rather than static because registering a data type also registers its format into the
     * enclosing mode's field set.
     */
    public class DefaultDataTypeProvider implements DataTypeProvider, Iterable<DataType>{

        public DataType getDataType(String name) {
            if (name == null)
                throw new NullPointerException("A DataType name is required");
            // Returns null for a name that was never registered.
            return dataTypes.get(name);
        }

        public DataType registerDataType(DataType dataType) {
            if (dataType == null)
                throw new NullPointerException("Cannot register a null DataType");
            DataField dt;
            // A DataType that is not already a DataField is wrapped so that it can carry a field
            // format.
            if (dataType instanceof DataField)
                dt = (DataField)dataType;
            else
                dt = new DelegateDataType(dataType);
            DataFieldFormat  format = new DataFieldFormatBuilder(dt, true).build();
            return registerDataType(format);
        }
        
        /**
         * The first registration of a name wins: a later call with the same name returns the
         * existing type and leaves both the map and the field set untouched.
         */
        public DataType registerDataType(DataFieldFormat format) {
            assert format != null;
            DataField dataField = format.getDataField();
            if (dataField == null)
                throw new NullPointerException("Cannot register a null DataType");
            if (!(dataField instanceof DataType))
                throw new IllegalArgumentException("DataField of type DataType expected");
            DataType old = dataTypes.get(dataField.getName());
            if (old != null)
                return old;
            // Stored under the field name, which is the key getDataType looks up.
            dataTypes.put(dataField.getName(), (DataType)dataField);
            registerField(format);
            return (DataType)dataField;
        }

        /**
         * A HashMap, so iterator() and stream() return types in no defined order, unlike the
         * enclosing field set.
         */
        private final Map<String, DataType> dataTypes = new HashMap<>();

        @Override
        public Iterator<DataType> iterator() {
            return dataTypes.values().iterator();
        }
        public Stream<DataType> stream(){
            return dataTypes.values().stream();
        }
    }
}
