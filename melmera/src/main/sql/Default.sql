-- Schema of a clean Melmera archive (H2 1.3.176, page store).
-- The build runs this script with org.h2.tools.RunScript (com.melmera.db on the class path)
-- and packs the resulting database file as the resource Clean/Default.h2.db.
-- The archive is at version 321 (db.version); scripts/307.sql ... 321.sql bring older archives here.

-- ---------- settings and version
CREATE TABLE PARAMETERS(
    KEY   VARCHAR(50) NOT NULL PRIMARY KEY,      -- 'Group', 'Highlight'
    VALUE VARCHAR(255)                           -- 'true' / 'false'
);
CREATE TABLE DBVERSION(
    SCRIPTNR INT NOT NULL PRIMARY KEY            -- max(scriptnr) is the archive's version
);

-- ---------- entry types (0 = none, stored as NULL)
CREATE TABLE ENTRYTYPE(
    ID    INT NOT NULL PRIMARY KEY,
    LABEL VARCHAR(100) NOT NULL                  -- shown through the label "refTYPE" + label
);

-- ---------- entries: files, and groups (URL is null). Column order matters: TriggerUpdateEntry writes MODIFIED (index 13)
CREATE TABLE ENTRY(
    ID           INT AUTO_INCREMENT NOT NULL PRIMARY KEY,     --  0
    URL          VARCHAR,                                     --  1 full file path, NULL for a group
    PATH         VARCHAR,                                     --  2 parent folder
    FILENAME     VARCHAR NOT NULL,                            --  3 file name or group name
    RATING       VARCHAR(2) DEFAULT 'UR' NOT NULL,            --  4 enRating: UR, R1..R5
    SAMPLERATE   REAL,                                        --  5
    BITRATE      INT,                                         --  6
    DESCRIPTION  VARCHAR,                                     --  7 full-text indexed
    IDTYPE       INT,                                         --  8 ENTRYTYPE.ID
    HASBUILDER   BOOLEAN DEFAULT FALSE,                       --  9
    DURATION     REAL,                                        -- 10
    CHANNELS     INT,                                         -- 11
    CREATED      TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,-- 12
    MODIFIED     TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,-- 13 TriggerUpdateEntry
    INFOSTR1     VARCHAR,                                     -- 14
    INFOSTR2     VARCHAR,                                     -- 15
    INFOSTR3     VARCHAR,                                     -- 16
    INFOSTR4     VARCHAR,                                     -- 17
    INFOSTR5     VARCHAR,                                     -- 18
    INFOSTR6     VARCHAR,                                     -- 19
    INFOSTR7     VARCHAR,                                     -- 20
    INFOSTR8     VARCHAR,                                     -- 21
    EXTRA        VARCHAR,                                     -- 22 JSON (DataHelper)
    OBSOLETE     BOOLEAN DEFAULT FALSE NOT NULL,              -- 23
    FILEMODIFIED TIMESTAMP DEFAULT CURRENT_TIMESTAMP,         -- 24 not set by the INSERT, read as a date
    FILETYPE     VARCHAR(50),                                 -- 25 file extension
    ALLTAGS      VARCHAR DEFAULT '' NOT NULL,                 -- 26 labels of all the tags, '' = untagged
    CONSTRAINT UK_ENTRY_URL UNIQUE(URL),
    CONSTRAINT FK_ENTRY_TYPE FOREIGN KEY(IDTYPE) REFERENCES ENTRYTYPE(ID) ON DELETE SET NULL
);
CREATE INDEX IDX_ENTRY_PATH ON ENTRY(PATH);
CREATE INDEX IDX_ENTRY_FILENAME ON ENTRY(FILENAME);

-- ---------- tags
CREATE TABLE TAG(
    ID          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
    LABEL       VARCHAR(255) NOT NULL,
    PARENTID    INT,
    SELECTABLE  BOOLEAN DEFAULT TRUE NOT NULL,
    AUTOSELECT  BOOLEAN DEFAULT FALSE NOT NULL,
    SORTLABEL   VARCHAR,
    DESCRIPTION VARCHAR,
    CONSTRAINT UK_TAG_LABEL UNIQUE(LABEL),
    CONSTRAINT FK_TAG_PARENT FOREIGN KEY(PARENTID) REFERENCES TAG(ID) ON DELETE SET NULL
);
CREATE INDEX IDX_TAG_SORTLABEL ON TAG(SORTLABEL);
-- similar tags, one direction per pair. Column order used by TriggerAddTagTag
CREATE TABLE TAGTAG(
    TAGID      INT NOT NULL,                     -- 0
    TAGID2     INT NOT NULL,                     -- 1
    SIMILARITY REAL DEFAULT 0.9 NOT NULL,        -- 2
    CONSTRAINT PK_TAGTAG PRIMARY KEY(TAGID, TAGID2),
    CONSTRAINT FK_TAGTAG_1 FOREIGN KEY(TAGID) REFERENCES TAG(ID) ON DELETE CASCADE,
    CONSTRAINT FK_TAGTAG_2 FOREIGN KEY(TAGID2) REFERENCES TAG(ID) ON DELETE CASCADE
);
-- tags of entries. Column order used by TriggerUpdateTags, TriggerUpdateHashTagsFeeling/Source
CREATE TABLE ENTRYTAGFEELING(
    ENTRYID INT NOT NULL,                        -- 0
    TAGID   INT NOT NULL,                        -- 1
    CONSTRAINT PK_ENTRYTAGFEELING PRIMARY KEY(ENTRYID, TAGID),
    CONSTRAINT FK_ETF_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE,
    CONSTRAINT FK_ETF_TAG FOREIGN KEY(TAGID) REFERENCES TAG(ID) ON DELETE CASCADE
);
CREATE INDEX IDX_ETF_TAG ON ENTRYTAGFEELING(TAGID);
CREATE TABLE ENTRYTAGSOURCE(
    ENTRYID INT NOT NULL,                        -- 0
    TAGID   INT NOT NULL,                        -- 1
    CONSTRAINT PK_ENTRYTAGSOURCE PRIMARY KEY(ENTRYID, TAGID),
    CONSTRAINT FK_ETS_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE,
    CONSTRAINT FK_ETS_TAG FOREIGN KEY(TAGID) REFERENCES TAG(ID) ON DELETE CASCADE
);
CREATE INDEX IDX_ETS_TAG ON ENTRYTAGSOURCE(TAGID);

-- ---------- relations between entries: R related, D derived, G group (ENTRYID = the group, ENTRYID2 = the member)
-- Column order used by TriggerAddEntryEntry, TriggerUpdateRelEntries, TriggerAddRemoveFromGroup
CREATE TABLE ENTRYENTRY(
    ENTRYID  INT NOT NULL,                       -- 0
    ENTRYID2 INT NOT NULL,                       -- 1
    TYPE     VARCHAR(1) NOT NULL,                -- 2
    CONSTRAINT PK_ENTRYENTRY PRIMARY KEY(ENTRYID, ENTRYID2),
    CONSTRAINT FK_EE_1 FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE,
    CONSTRAINT FK_EE_2 FOREIGN KEY(ENTRYID2) REFERENCES ENTRY(ID) ON DELETE CASCADE,
    CONSTRAINT CK_EE_TYPE CHECK (TYPE IN ('R','D','G'))
);
CREATE INDEX IDX_EE_ENTRYID2 ON ENTRYENTRY(ENTRYID2);

-- ---------- hashes of the tag combinations of each entry (EntryTagHashSupport)
CREATE TABLE ENTRYTAGHASH(
    ENTRYID     INT NOT NULL,
    HASH        BIGINT NOT NULL,
    COMBINAISON INT NOT NULL,                    -- enTagsCombinaison: 0 ALL, 1 SOURCE, 2 FEELING
    CONSTRAINT PK_ENTRYTAGHASH PRIMARY KEY(ENTRYID, COMBINAISON, HASH),
    CONSTRAINT FK_ETH_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE
);
CREATE INDEX IDX_ETH_HASH ON ENTRYTAGHASH(HASH);

-- ---------- scratch tables of the searches
CREATE TABLE SEARCHHASH(
    HASH       BIGINT NOT NULL PRIMARY KEY,
    PERCENTAGE REAL NOT NULL,
    TAGS       VARCHAR
);
CREATE TABLE SEARCHFILE(
    FILENAME VARCHAR NOT NULL PRIMARY KEY,
    PATH     VARCHAR NOT NULL
);
-- entries already seen (MERGE INTO viewed KEY(entryid) VALUES(?): a single column)
CREATE TABLE VIEWED(
    ENTRYID INT NOT NULL PRIMARY KEY,
    CONSTRAINT FK_VIEWED_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE
);

-- ---------- guitar chords
CREATE TABLE CHORD(
    ENTRYID   INT NOT NULL,
    TUNING    ARRAY NOT NULL,
    ROOT      INT NOT NULL,
    POSITIONS ARRAY NOT NULL,                    -- relative positions, NULL for a string not played
    LABEL     VARCHAR(255),
    EXPLICIT  BOOLEAN DEFAULT FALSE NOT NULL,
    CONSTRAINT PK_CHORD PRIMARY KEY(ENTRYID, TUNING, ROOT, POSITIONS),
    CONSTRAINT FK_CHORD_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE
);
CREATE TABLE CHORDBS(
    ENTRYID  INT NOT NULL,
    ROOT     INT NOT NULL,
    CHORD    INT NOT NULL,
    ORIGINAL BOOLEAN NOT NULL,
    CONSTRAINT PK_CHORDBS PRIMARY KEY(ENTRYID, ROOT, CHORD, ORIGINAL),
    CONSTRAINT FK_CHORDBS_ENTRY FOREIGN KEY(ENTRYID) REFERENCES ENTRY(ID) ON DELETE CASCADE
);
CREATE TABLE SEARCHCHORDBS(
    ROOT     INT NOT NULL,
    CHORD    INT NOT NULL,
    ORIGINAL BOOLEAN NOT NULL,
    CONSTRAINT PK_SEARCHCHORDBS PRIMARY KEY(ROOT, CHORD, ORIGINAL)
);

-- ---------- Java functions
CREATE AGGREGATE FIRST FOR "com.melmera.db.AggregateFirst";
CREATE ALIAS MATCHCHORDS FOR "com.melmera.db.ChordFunctions.matchChords";

-- ---------- triggers
CREATE TRIGGER TRG_ENTRY_MODIFIED BEFORE UPDATE ON ENTRY FOR EACH ROW CALL "com.melmera.db.TriggerUpdateEntry";
CREATE TRIGGER TRG_ETF_MODIFIED AFTER INSERT, UPDATE, DELETE ON ENTRYTAGFEELING FOR EACH ROW CALL "com.melmera.db.TriggerUpdateTags";
CREATE TRIGGER TRG_ETS_MODIFIED AFTER INSERT, UPDATE, DELETE ON ENTRYTAGSOURCE FOR EACH ROW CALL "com.melmera.db.TriggerUpdateTags";
CREATE TRIGGER TRG_ETF_HASH AFTER INSERT, UPDATE, DELETE ON ENTRYTAGFEELING FOR EACH ROW CALL "com.melmera.db.TriggerUpdateHashTagsFeeling";
CREATE TRIGGER TRG_ETS_HASH AFTER INSERT, UPDATE, DELETE ON ENTRYTAGSOURCE FOR EACH ROW CALL "com.melmera.db.TriggerUpdateHashTagsSource";
CREATE TRIGGER TRG_TAGTAG_CHECK BEFORE INSERT, UPDATE ON TAGTAG FOR EACH ROW CALL "com.melmera.db.TriggerAddTagTag";
CREATE TRIGGER TRG_EE_CHECK BEFORE INSERT, UPDATE ON ENTRYENTRY FOR EACH ROW CALL "com.melmera.db.TriggerAddEntryEntry";
CREATE TRIGGER TRG_EE_MODIFIED AFTER INSERT, UPDATE, DELETE ON ENTRYENTRY FOR EACH ROW CALL "com.melmera.db.TriggerUpdateRelEntries";
CREATE TRIGGER TRG_EE_GROUP AFTER INSERT, UPDATE, DELETE ON ENTRYENTRY FOR EACH ROW CALL "com.melmera.db.TriggerAddRemoveFromGroup";

-- ---------- full-text index of the description (FT_SEARCH_DATA in clArchive.find)
CREATE ALIAS IF NOT EXISTS FT_INIT FOR "org.h2.fulltext.FullText.init";
CALL FT_INIT();
CALL FT_CREATE_INDEX('PUBLIC', 'ENTRY', 'DESCRIPTION');

-- ---------- rows of a new archive
INSERT INTO PARAMETERS(KEY, VALUE) VALUES('Group', 'false');
INSERT INTO PARAMETERS(KEY, VALUE) VALUES('Highlight', 'false');
INSERT INTO DBVERSION(SCRIPTNR) VALUES(321);
-- the entry types offered (nothing in the program adds any; 0 means none); shown through "refTYPE" + label, else the label
INSERT INTO ENTRYTYPE(ID, LABEL) VALUES(1, 'Loop'), (2, 'One-shot'), (3, 'Song'), (4, 'Effect');
