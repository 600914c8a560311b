-- Melmera archive update to version 309 (run by Update309 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(309);
