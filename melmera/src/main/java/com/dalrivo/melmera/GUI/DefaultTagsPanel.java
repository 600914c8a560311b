/*
 * A relation panel that lists the tags of archive entries, either feeling tags or source tags, as
 * fixed by isFeeling at construction. It reads the tag relations of the first given entry,
 * expanded through tag groups when groups are on, and rebuilds them as feeling or source relations
 * built with the whole entry list. Editing goes through one shared tag chooser that is offered
 * only the level-1 tags. A Detail button reads the listed tags again from the database and shows
 * them in a detail box.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.StandardDialog;
import com.dalrivo.swing.ZIconButton;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryTag;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;

public class DefaultTagsPanel extends AbstractRelationPanel<clTag, clEntryTag> {

    /**
     * Static, so one chooser is created on first use and reused by every panel.
     */
    private static clTagChooser tagChooser = null;
    /**
     * True for feeling tags, false for source tags. It selects the relation class, the entry
     * getters and the data field.
     */
    protected final boolean isFeeling;
    JButton btnDetail;


    public DefaultTagsPanel() {
        // Defaults to feeling tags.
        this( true );
    }


    public DefaultTagsPanel( boolean isFeeling ) {
        super( true, false );
        this.isFeeling = isFeeling;
        btnDetail = new ZIconButton( "Detail", MyApp.getInstance().getIcon( "info.png" ) );
        btnDetail.addActionListener( this::btnDetailActionPerformed );
        add( btnDetail );
    }


    @Override
    protected List<clEntryTag> buildRelationList( List<clArchiveEntry> samples ) {
        // No entries gives an empty list, never null.
        if ( samples == null || samples.size() == 0 ) {
            return new ArrayList<>( 0 );
        }
        try {
            List<clEntryTag> rel;
            // With groups on, the list also holds tags reached through groups. selectEntriesManage
            // treats only level 1 as directly assigned.
            if ( MyApp.getInstance().doGroups() )
                //get the expanded tag tree list, not only the directly related tags
                rel = ( isFeeling ? samples.get( 0 ).getTags_FeelingExpanded() : samples.get( 0 ).getTags_SourceExpanded() );
            else
                rel = ( isFeeling ? samples.get( 0 ).getTags_Feeling() : samples.get( 0 ).getTags_Source() );
            // Only the first entry's tags are read. Each one is copied into a relation built with
            // the full samples list, keeping its tag, its level and its real entry's tag when
            // there is one.
            List<clEntryTag> reltags = new ArrayList<>( rel.size() );

            //different casting
            if ( isFeeling )
                for ( clEntryTag r : rel )
                    reltags.add( new clEntryTagFeeling( samples, r.getRelated(), r.getLevel(), r.getRealentry() != null ? r.getRealentry().getRelated() : null ) );
            else
                for ( clEntryTag r : rel )
                    reltags.add( new clEntryTagSource( samples, r.getRelated(), r.getLevel(), r.getRealentry() != null ? r.getRealentry().getRelated() : null ) );
            return reltags;
        } catch ( SQLException ex ) {
            // A database error is logged and gives an empty list, so the panel shows no tags.
            loggerProcess.error( "Building tag list", ex );
            return new ArrayList<>( 0 );
        }
    }


    @Override
    protected String createTooltip( Relation<clTag> relation ) {
        if ( relation == null ) return null;
        clTag t = relation.getRelated();
        // Builds HTML from the label, an optional description and the heritage text, each after a
        // line break. A label Calm with the description Slow gives <html>Calm<br>Slow</html>.
        StringBuilder tip = new StringBuilder( t.getLabel() );
        if ( t.getDescription() != null )
            tip.append( "<br>" ).append( t.getDescription() );
        StringBuilder htip = buildHeritageTooltip( relation );
        if ( htip.length() > 0 ) tip.append( "<br/>" ).append( htip );
        return tip.insert( 0, "<html>" ).append( "</html>" ).toString();
    }


    @Override
    protected Set<clEntryTag> selectEntriesToAdd( String title ) {
        return null; //anyway this cannot be used since sample cannot be selected in tags view.
    }


    @Override
    protected Set<clEntryTag> selectEntriesManage( String title ) {
        // The chooser is built lazily on the first manage request.
        if ( tagChooser == null ) tagChooser = new clTagChooser( false, false, true );

        //edit the existing ones but not the ones derived via tags groups
        clTag[] tags = new clTag[ relations.size() ];
        int i = 0;
        for ( clEntryTag reltag : relations )
            if ( reltag.getLevel() == 1 ) tags[ i++ ] = reltag.getRelated();
        tags = Arrays.copyOf( tags, i );
        int res = tagChooser.showDialog( this, tags );
        // Cancelling returns null. Otherwise each selected tag becomes a new level-1 relation with
        // no entries and no real entry.
        if ( res == StandardDialog.RESULT_CANCELLED ) return null;

        clTag[] newtags = tagChooser.getSelectedTags();
        Set<clEntryTag> st = new HashSet<>();
        //different casting
        if ( isFeeling )
            for ( clTag t : newtags ) st.add( new clEntryTagFeeling( (List<clArchiveEntry>)null, t, 1, null ) );
        else
            for ( clTag t : newtags ) st.add( new clEntryTagSource( (List<clArchiveEntry>)null, t, 1, null ) );
        return st;
    }


    @Override
    protected clEntryTag createRelation( List<clArchiveEntry> entries, clTag tag, Relation.Type type ) throws SQLException {
        loggerGui.trace( "DefaulttagsPanel-createRelation" + " for " + ( tag != null ? tag.getLabel() : "null" ) );
        clEntryTag relation;
        // A null or empty entry list is passed on as null.
        if ( isFeeling ) //different casting
            relation = clEntryTagFeeling.create( ( entries == null || entries.size() == 0 ) ? null : entries, tag );
        else
            relation = clEntryTagSource.create( ( entries == null || entries.size() == 0 ) ? null : entries, tag );
        loggerGui.trace( "DefaulttagsPanel-createRelation" + " -- done" );
        return relation;
    }


    @Override
    public void setDataField( DataField d ) {
        // The field always follows isFeeling, so setting it throws.
        throw new UnsupportedOperationException( "DataField of TagsPanel cannot be set. It is built-in. " );
    }


    @Override
    public DataField getDataField() {
        return isFeeling ? ColumnField.TAGS_FEELING : ColumnField.TAGS_SOURCE;
    }


    @Override
    public void setEnabled( boolean enabled ) {
        // The Detail button follows the panel's enabled state.
        super.setEnabled( enabled );
        btnDetail.setEnabled( enabled );
    }


    public void btnDetailActionPerformed( ActionEvent e ) {
        //transform to list of tags from tags parameters
        List<clTag> tags = new ArrayList<>( relations.size() );
        //re-read the tags: the relations hold them without their parent
        for ( clEntryTag reltag : relations ) tags.add( clTag.readFromDb( reltag.getRelated().getId() ) );
        // Makes one database read per relation. The tags and whichSearchOptions go to a static
        // detail box placed on panMain.
        EntryTagsDetailBox.show( panMain, tags, whichSearchOptions() ); //static method
    }


    /**
     * Returns null here. Subclasses can override this protected method to pass search options to
     * the detail box.
     */
    protected SearchOptions whichSearchOptions() {
        return null;
    }
}
