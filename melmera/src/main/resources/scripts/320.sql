-- Melmera archive update to version 320 (run by Update320 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(320);
