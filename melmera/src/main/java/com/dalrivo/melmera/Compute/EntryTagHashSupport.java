package com.dalrivo.melmera.Compute;

import com.dalrivo.utils.ZTaskDelayer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/** manages the asynchronous generation of the Entry-Tag hashes.
 */

public final class EntryTagHashSupport {
	
	// delay before task execution : 500ms
        private static final int DELAY=500;

        // Max number of tags in hash combinaison to compute
        private static final int MAX_LENGTH = 5;

        // SQL statements
	private static final String stmtQuickRead = "SELECT id FROM entry WHERE (id=?)";
	/**
	 * Hashes are cleared one combination at a time, so the other combinations of the entry stay
	 * untouched.
	 */
	private static final String stmtClearHash = "DELETE FROM entrytaghash WHERE (entryid=?) and (combinaison=?)";
	private static final String stmtAddHash = "INSERT INTO entrytaghash(entryid,hash,combinaison) VALUES (?,?,?)";
	private static final String stmtUpdateEntryAllTags = "UPDATE entry SET alltags=? WHERE (id=?)";
	private static final String stmtReadtagsid_source = "SELECT distinct tagid FROM entrytagsource WHERE (entryid=?) ORDER BY tagid";
	private static final String stmtReadtagsid_sourceExt = "SELECT distinct tagid FROM entrytagsource WHERE (entryid=set(@id,?)) or (entryid in (select entryid from entryentry where entryid2=@id and type='G')) ORDER BY tagid";
	private static final String stmtReadtagsid_feeling = "SELECT distinct tagid FROM entrytagfeeling WHERE (entryid=?) ORDER BY tagid";
	private static final String stmtReadtagsid_feelingExt = "SELECT distinct tagid FROM entrytagfeeling WHERE (entryid=set(@id,?)) or (entryid in (select entryid from entryentry where entryid2=@id and type='G')) ORDER BY tagid";
	/**
	 * ALL is the union of source and feeling tag ids, joined to tag for the labels that fill
	 * alltags.
	 */
	private static final String stmtReadtagsid_all = "SELECT distinct ID, label from ((SELECT tagid FROM entrytagsource WHERE (entryid=set(@id,?)) ) UNION (SELECT tagid FROM entrytagfeeling WHERE (entryid=@id))) all, tag t where (all.tagid=t.id) ORDER BY id";
	private static final String stmtReadtagsid_allExt = "SELECT distinct ID, label from ((SELECT tagid FROM entrytagsource WHERE (entryid=set(@id,?)) or (entryid in (select entryid from entryentry where entryid2=@id and type='G'))  ) UNION (SELECT tagid FROM entrytagfeeling WHERE (entryid=@id) or (entryid in (select entryid from entryentry where entryid2=@id and type='G')) )) all, tag t where (all.tagid=t.id) ORDER BY id";

        // Pending tasks, 1 per entry.id
	private final Map<Long, ZTaskDelayer> tasks = new HashMap<Long, ZTaskDelayer>(10);

	/**
	 * Property : ongoing or not ongoing
	 */
	public static final String PROP_ONGOING = "ongoing";

	/**
	 * Holds ongoing value.
	 */
	private boolean ongoing = false;

        /**
         * Singleton
         */
        private static final EntryTagHashSupport instance = new EntryTagHashSupport();

	/**
	 * Registered listeners
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

        /** Launches the refresh the computation of the hashes for an Entry (and associated tags) with the least charge as possible.
         * When the DB server is busy, the refresh of the hashes of the tags can last long and slow down the server
         * for the entry edition. Therefore tasks are delayed (1 task per entry) and
         * a second call of this method for the same entry restarts the pending delay.
         * @param conn the DB connection to use
         * @param id id of the entry to refresh
         * @param combinaison combination of which the hashes must be compute
         * @param dogroups whether to take into account the tags used by the member of the eventual groups the entry would be part
         */
        public void refreshEntryTagsHashes(final Connection conn,final long id, final enTagsCombinaison combinaison,final boolean dogroups) throws SQLException {
            refresh(conn,id, combinaison, TriggerStrategy.DELAY,dogroups);
        }

        /** Computes the hashes for an Entry (and associated tags) depending on the trigger strategy
         *
         * @param conn the DB connection to use
         * @param id id of the entry to refresh
         * @param combinaison combination of which the hashes must be compute
         * @param strategy the task execution strategy
         * @param dogroups whether to take into account the tags used by the member of the eventual groups the entry would be part
         */
        public void refresh(final Connection conn,final long id, final enTagsCombinaison combinaison, final TriggerStrategy strategy, final boolean dogroups) throws SQLException {
            // Builds the refresh task, then cancels, restarts or plans it under the lock on tasks.
            assert combinaison != null;

            // task to plan
            final Runnable runnable = new Runnable() {
                // A run that ends for any reason, even an early return, goes through the outer
                // finally, which closes the statement and removes the task.
                public void run() {
                    clArchiveEntry.logger.debug("IMMEDIATE/DELAY: **starting** the refresh of tag: "+id);
                    clArchiveEntry.logger.debug("\tin thread: "+Thread.currentThread().getName()+(SwingUtilities.isEventDispatchThread() ? "(EDT)":""));
                    PreparedStatement prep = null;
                    ResultSet res = null;
                    try {
                        try {
                            // check that the entry is still there
                            prep = conn.prepareCall (stmtQuickRead);
                            // Checks that the entry still exists, since it may have been deleted
                            // during the delay.
                            prep.setLong(1, id);
                            res = prep.executeQuery();

                            // The entry is gone: nothing is refreshed.
                            if (!res.next()) {
                                return;
                            }
                            prep.close();
                        }catch (SQLException ex) {
                            clArchiveEntry.logger.error("While checking status of entry before refreshing its hashes",ex);
                        }

                        try {

                            // clearing former hashes
                            clArchiveEntry.logger.trace("deleting former alltags hashes");
                            // ALL hashes are cleared for every combination because they depend on
                            // both tag lists.
                            prep = conn.prepareCall (stmtClearHash);
                            prep.clearParameters();
                            prep.setLong(1, id);
                            prep.setInt(2, enTagsCombinaison.ALL.getValueForDB());
                            prep.executeUpdate();
                            if (enTagsCombinaison.ALL.equals(combinaison) || enTagsCombinaison.SOURCE.equals(combinaison)) {
                                clArchiveEntry.logger.trace( "deleting former source hashes");
                                prep.setInt(2, enTagsCombinaison.SOURCE.getValueForDB());
                                prep.executeUpdate();
                            }
                            if (enTagsCombinaison.ALL.equals(combinaison) || enTagsCombinaison.FEELING.equals(combinaison)) {
                                clArchiveEntry.logger.trace( "deleting former feeling hashes");
                                prep.setInt(2, enTagsCombinaison.FEELING.getValueForDB());
                                prep.executeUpdate();
                            }
                            prep.close();
                            clArchiveEntry.logger.trace( "done with deletion of former hashes");

                            // reading feeling tags of entry
                            clArchiveEntry.logger.trace( "reading feeling tags");
                            // Scroll-insensitive so that last() and getRow() give the row count;
                            // an empty result gives 0 and an empty array.
                            prep = conn.prepareCall (dogroups? stmtReadtagsid_feelingExt : stmtReadtagsid_feeling,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                            prep.setLong(1,id);
                            res = prep.executeQuery();
                            res.last();
                            // For example, 3 rows: last() is on row 3, so the array holds 3 tags,
                            // and beforeFirst rewinds for the loop.
                            clTag[] feeling= new clTag[res.getRow()];
                            res.beforeFirst();
                            int i = 0;
                            while (res.next()) {
                                // Only the tag id is read here; the label is not.
                                feeling[i++] = new clTag(res.getInt(1),"xxx",null);
                            }
                            prep.close();

                            //reading source tags of entry
                            clArchiveEntry.logger.trace( "reading source tags");
                            prep = conn.prepareCall (dogroups? stmtReadtagsid_sourceExt :stmtReadtagsid_source,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                            prep.setLong(1,id);
                            res = prep.executeQuery();
                            res.last();
                            clTag[] source= new clTag[res.getRow()];
                            res.beforeFirst();
                            i = 0;
                            while (res.next()) {
                                source[i++] = new clTag(res.getInt(1),"xxx",null);
                            }
                            prep.close();

                            // reading ALL tags of entry
                            clArchiveEntry.logger.trace( "reading all the tags");
                            prep = conn.prepareCall (dogroups? stmtReadtagsid_allExt : stmtReadtagsid_all,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                            prep.setLong(1,id);
                            res = prep.executeQuery();
                            res.last();
                            clTag[] all= new clTag[res.getRow()];
                            res.beforeFirst();
                            i = 0;
                            while (res.next()) {
                                all[i++] = new clTag(res.getInt(1),res.getString(2),null);
                            }
                            prep.close();
                        
                            long[] hash = null;
                            // One insert statement is reused for the source, feeling and ALL
                            // hashes.
                            prep = conn.prepareCall (stmtAddHash);

                            // writing source hashes of entry
                            if (enTagsCombinaison.ALL.equals(combinaison) || enTagsCombinaison.SOURCE.equals(combinaison)) {
                                try {
                                    clArchiveEntry.logger.trace( "computing source hashtags");
                                    hash = clHash.buildCombinaisonHashes(source);
                                    clArchiveEntry.logger.trace( "inserting source hashtags ("+hash.length+")");
                                    for (int t=0;t<hash.length;t++) {
                                        prep.setLong(1,id);
                                        prep.setLong(2,hash[t]);
                                        prep.setInt(3,enTagsCombinaison.SOURCE.getValueForDB());
                                        prep.executeUpdate();
                                    }
                                }catch (Exception ex){
                                    // A failure stops the refresh after its hashes were cleared:
                                    // later hashes and alltags are not written.
                                    clArchiveEntry.logger.error("While refreshing an entry's source hashes",ex);
                                    return;
                                }
                            }
                            // writing feeling hashes of entry
                            if (enTagsCombinaison.ALL.equals(combinaison) || enTagsCombinaison.FEELING.equals(combinaison)) {
                                try {
                                    clArchiveEntry.logger.trace( "computing feeling hashtags");
                                    hash = clHash.buildCombinaisonHashes(feeling);
                                    clArchiveEntry.logger.trace( "inserting feeling hashtags ("+hash.length+")");
                                    for (int t=0;t<hash.length;t++) {
                                        prep.setLong(1,id);
                                        prep.setLong(2,hash[t]);
                                        prep.setInt(3,enTagsCombinaison.FEELING.getValueForDB());
                                        prep.executeUpdate();
                                    }
                                }catch (Exception ex){
                                    clArchiveEntry.logger.error("While refreshing an entry's feeling hashes",ex);
                                    return;
                                }
                            }

                            // writing all hashes of entry
                            if (feeling.length!=0 && source.length!=0) {
                                // all hashtags are the hashes of the merged list
                                try {
                                    // Reached only when the entry has both feeling and source
                                    // tags, whatever combination was asked; otherwise the ALL
                                    // hashes stay cleared.
                                    clArchiveEntry.logger.trace( "computing all hashtags");
                                    hash = clHash.buildCombinaisonHashes(all);
                                    clArchiveEntry.logger.trace( "inserting all hashtags ("+hash.length+")");
                                    for(int t=0;t<hash.length;t++) {
                                        prep.setLong(1,id);
                                        prep.setLong(2,hash[t]);
                                        prep.setInt(3,enTagsCombinaison.ALL.getValueForDB());
                                        prep.executeUpdate();
                                    }
                                }catch (Exception ex){
                                    clArchiveEntry.logger.error("While refreshing an entry's all hashes",ex);
                                    return;
                                }
                            }
                            prep.close();


                            // updating entry's alltags field
                            clArchiveEntry.logger.trace( "updating entry's alltags field");
                            prep = conn.prepareCall (stmtUpdateEntryAllTags);
                            // For example, tags "rock" and "loud" give "rock loud " with a
                            // trailing space, in tag id order.
                            StringBuilder b = new StringBuilder();
                            for (clTag tag:all) {
                                b.append(tag.getLabel()).append(" ");
                            }
                            prep.setString(1,b.toString());
                            prep.setLong(2,id);
                            prep.executeUpdate();
                            prep.close();

                        }catch (SQLException ex){
                            clArchiveEntry.logger.error("While refrshing entry-tag hash",ex);
                        }
                        finally {
                            clArchiveEntry.logger.trace("done");
                        }
                    } finally {
                        try {
                            if (prep != null) {
                                prep.close();
                            }
                        } catch (SQLException ex) {
                            clArchiveEntry.logger.error("While closing the statement of an entry-tag hash refresh", ex);
                        }
                        // removing the task once done
                        synchronized (tasks) {
                            // The task is removed whether the refresh succeeded, failed or found
                            // no entry.
                            clArchiveEntry.logger.debug("IMMEDIATE/DELAY: removing the timer after execution");
                            tasks.remove(id);
                            clArchiveEntry.logger.trace("Pending tasks: "+tasks.size());
                        }
                        fireOngoingChange();
                    }
                }
            };

            // manages the tasks
            synchronized (tasks) {

                // All task bookkeeping happens under the lock on tasks, which the refresh task
                // also takes when it ends.
                clArchiveEntry.logger.debug("refreshing tags hashes for \""+id+"\" - "+combinaison+" tags\" - Strategy: "+strategy);

                // if task is already scheduled : removing and cancelling it depending on strategy
                if (TriggerStrategy.BYPASS.equals(strategy) || TriggerStrategy.IMMEDIATE.equals(strategy)) {
                    // BYPASS and IMMEDIATE both drop a pending task for this entry; only IMMEDIATE
                    // plans a new one.
                    ZTaskDelayer task = tasks.remove(id);
                    clArchiveEntry.logger.trace("Pending tasks: "+tasks.size());
                    if (task!=null) {
                        clArchiveEntry.logger.debug("BYPASS/IMMEDIATE: found and cancelled a previous timer");
                        task.cancel_timer();
                    }
                    // if bypass strategy : quit now
                    if (TriggerStrategy.BYPASS.equals(strategy)) {
                        clArchiveEntry.logger.debug("BYPASS: stopping here");
                        fireOngoingChange();
                        return;
                    }
                }
                // if delay : just restart a previous task
                else if (TriggerStrategy.DELAY.equals(strategy)) {
                    ZTaskDelayer task = tasks.get(id);
                    // The recursive call takes the same reentrant lock and, with no task left,
                    // plans a new ALL task.
                    if (task!=null && !enTagsCombinaison.ALL.equals(combinaison)) {
                        // the previous delay may be for the other combination: replaced by one for both
                        task.cancel_timer();
                        tasks.remove(id);
                        refresh(conn, id, enTagsCombinaison.ALL, strategy, dogroups);
                        return;
                    }
                    // Only the delay restarts: the pending task keeps its own combination,
                    // connection and dogroups.
                    if (task!=null) {
                        clArchiveEntry.logger.debug("DELAY : foudn and restarted a previous delay. Stopping here.");
                        task.schedule_task();
                        fireOngoingChange();
                        return;
                    }
                }

                // planning a new task
                ZTaskDelayer task = new ZTaskDelayer(runnable, TriggerStrategy.DELAY.equals(strategy) ? DELAY : 0);
                // DELAY waits 500 ms; any other strategy reaching this point runs with no delay.
                tasks.put(id, task);
                if (TriggerStrategy.IMMEDIATE.equals(strategy)) {
                    clArchiveEntry.logger.debug("IMMEDIATE: refreshing immediately");
                } else {
                    clArchiveEntry.logger.debug("DELAY: planning the refresh");
                }
                clArchiveEntry.logger.trace("Pending tasks: "+tasks.size());
                task.schedule_task();
                fireOngoingChange();
            }
        }

	/**
	 * Update Ongoing Value and fire the changes
	 */
	private void fireOngoingChange() {
		// Listeners run on the calling thread, which is the task's thread when a refresh ends.
		boolean oldOngoing = this.ongoing;
                synchronized (tasks) {
                    this.ongoing = !tasks.isEmpty();
                }
		// PropertyChangeSupport fires only when the value changes, so calls that leave ongoing
		// unchanged notify no one.
		changeSupport.firePropertyChange(PROP_ONGOING, oldOngoing, ongoing);
	}

	/**
	 * Returns true if a refresh is running or pending.
	 */
	public boolean isOngoing() {
		return ongoing;
	}


        /**
         * Maximum number of tags in an entry to be analysed at the same time.
         * The combinaison length is exponential with respect to the number of tags.
         *
         * @return 5
         */
        public static int getMaxTagsInHash(){
            return MAX_LENGTH;
        }

	/**
	 * Add a property change listener for all properties.
	 *
	 * @param listener
	 *            the listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove a property change listener.
	 *
	 * @param listener
	 *            the listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Add a property change listener for a specific property.
	 *
	 * @param propertyName
	 *            the name of the property that is to be listened to.
	 * @param listener
	 *            the listener.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Remove a property change listener for a specific property.
	 *
	 * @param propertyName
	 *            the name of the property that is to be listened to.
	 * @param listener
	 *            the listener.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

        /**
         * Singleton: use getInstance()
         */
        private EntryTagHashSupport(){
        }

        /**
         * The instance is built when the class loads, so every caller shares one task map.
         */
        public static final EntryTagHashSupport getInstance() {
            return instance;
        }
}
