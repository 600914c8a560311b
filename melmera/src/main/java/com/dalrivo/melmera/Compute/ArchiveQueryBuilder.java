/*
 * Assembles the column list of an SQL query over the entry table, and optionally its FROM clause
 * with a left join to viewed. Fluent setters choose a minimal or full column set, the file status
 * literal, the path expression and whether the viewed flag is joined. Matching and explain SQL
 * fragments collect in sets until buildSelect combines them. clone copies every setting into fresh
 * sets, so variants can be derived from one base.
 */
package com.dalrivo.melmera.Compute;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ArchiveQueryBuilder implements Cloneable {

    /**
     * 7 equals the column count of stmtMinimum; 31 equals the 26 columns of stmtFull plus the five
     * that buildSelect appends in full mode.
     */
    public static int MINIMUM_ELEMENT = 7;
    public static int NORMAL_ELEMENT = 31;

    private clArchiveEntry.enFileStatus fileStatus = clArchiveEntry.enFileStatus.UNCHECKED;
    private String realPath = null;
    private boolean withViewedStatus = true;
    private boolean minimum = false;
    private boolean includeFrom = true;
    Set<String> matchingSet = new HashSet<String>();
    Set<String> explainSet = new HashSet<String>();
    

    
    
    private static final String stmtMinimum = "SELECT id,url,path,filename, e.created, e.modified, e.filemodified";
    public static final String stmtFull = "SELECT e.id, e.url, e.path, e.filename, e.created, e.modified, e.rating, e.samplerate, e.bitrate, e.description, e.idtype, e.hasbuilder, e.duration, e.channels, e.infostr1, e.infostr2, e.infostr3, e.infostr4, e.infostr5, e.infostr6, e.infostr7, e.infostr8, e.extra, e.obsolete, e.filemodified, e.filetype";

    
    
    public StringBuilder  buildSelect(){
        StringBuilder sb = new StringBuilder((minimum? stmtMinimum: stmtFull));
        if (!minimum){
            // The file status is a constant string literal aliased filestatus, the same for every
            // row.
            sb.append(", '").append(fileStatus.name()).append("' filestatus");
            sb.append(", ").append(realPath==null ? "e.path": realPath );
            if (withViewedStatus)
                sb.append(",  nvl2(v.entryid,true,false) vw ");
            else 
                sb.append(",  false vw ");
            sb.append(", ");
            if (matchingSet.isEmpty())
                sb.append("1");
            else
                sb.append("((").append(matchingSet.stream().collect(Collectors.joining("+"))).append(")/").append(matchingSet.size()).append(".0)");
            sb.append(" matching");
            sb.append(", ");
            if (explainSet.isEmpty())
                sb.append("null");
            else
                sb.append(explainSet.stream().collect(Collectors.joining(" +'; '+ ")));
            
            sb.append(" explain");
        }
        if (includeFrom){
            sb.append(" FROM entry e");
            if (!minimum && withViewedStatus)
                sb.append(" LEFT OUTER JOIN viewed v ON e.id=v.entryid");
        }
        return sb;
    }
    
    /**
     * Uses the same join condition as buildSelect, for callers that set includeFrom to false.
     */
    public StringBuilder  buildFrom(){
        StringBuilder sb = new StringBuilder("entry e");
        if (!minimum && withViewedStatus)
            sb.append(" LEFT OUTER JOIN viewed v ON e.id=v.entryid");
        return sb;
    }
    
    
    @Override
    protected ArchiveQueryBuilder clone(){
        ArchiveQueryBuilder b2 = new ArchiveQueryBuilder();
        b2.fileStatus = this.fileStatus ;
        b2.realPath = this.realPath ;
        b2.withViewedStatus = this.withViewedStatus ;
        b2.minimum = this.minimum ;
        b2.includeFrom = this.includeFrom ;
        // Copies into the clone's own sets, so fragments added to the clone do not reach the
        // original.
        b2.matchingSet.addAll(this.matchingSet);
        b2.explainSet.addAll(this.explainSet);
        return b2;
    }

    public ArchiveQueryBuilder setFileStatus(clArchiveEntry.enFileStatus fileStatus) {
        if (fileStatus == null)
            this.fileStatus = clArchiveEntry.enFileStatus.UNCHECKED;
        else
            this.fileStatus = fileStatus;
        return this;
    }

    /**
     * The value is inserted verbatim as an SQL expression in place of e.path.
     */
    public ArchiveQueryBuilder setRealPath(String realPath) {
        this.realPath = realPath;
        return this;
    }

    public ArchiveQueryBuilder setWithViewedStatus(boolean withViewedStatus) {
        this.withViewedStatus = withViewedStatus;
        return this;
    }

    public ArchiveQueryBuilder setMinimum(boolean minimum) {
        this.minimum = minimum;
        return this;
    }

    public ArchiveQueryBuilder setIncludeFrom(boolean includeFrom) {
        this.includeFrom = includeFrom;
        return this;
    }

    public ArchiveQueryBuilder addExplain(String explain) {
        explainSet.add(explain);
        return this;
    }

    /**
     * Because this is a set, a repeated fragment is kept once and counts only once in the divisor.
     */
    public ArchiveQueryBuilder addMatchingPercentage(String matching) {
        matchingSet.add(matching);
        return this;
    }
    
    
    
}
