-- Melmera archive update to version 307 (run by Update307 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(307);
