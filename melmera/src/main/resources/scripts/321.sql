-- Melmera archive update to version 321 (run by Update321 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(321);
